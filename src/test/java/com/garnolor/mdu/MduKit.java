/*
 * Builds the shared fixtures for the MdUnify tests: one locked eleven-column record format,
 * records in that format, a standalone binding of the bookkeeping columns, and a one-partition
 * step keyed by city. It also runs a step through StepRunner and reads the output back. Records
 * are plain value arrays addressed by position, so the index constants, names and types must stay
 * in the same order. Output is read through num, which turns any numeric cell into a Long, so byId
 * and groups work whether a cell holds a BigInteger or another Number.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.runner.StepRunner;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Test records, MdUnify configurations and runs through StepRunner. */
final class MduKit {
    /**
     * Positions of the columns in FMT; rec builds its arrays in this order and set and num index
     * them with these constants.
     */
    static final int ID = 0, NAME = 1, CITY = 2, YEAR = 3, GRP = 4, MASTER = 5, RULE = 6, Q = 7, REL = 8,
            REMATCH = 9, ISOLATE = 10;
    static final StandardRecordFormat FMT = new StandardRecordFormat();

    static {
        // names and types are paired by index, so both arrays need one entry per constant above,
        // in the same order.
        String[] names = {"id", "name", "city", "year", "grp", "master", "rule", "q", "rel", "rematch", "isolate"};
        DataTypeEnum[] types = {DataTypeEnum.LONG, DataTypeEnum.STRING, DataTypeEnum.STRING, DataTypeEnum.INTEGER,
                DataTypeEnum.STRING, DataTypeEnum.LONG, DataTypeEnum.STRING, DataTypeEnum.FLOAT, DataTypeEnum.LONG,
                DataTypeEnum.BOOLEAN, DataTypeEnum.BOOLEAN};
        for (int i = 0; i < names.length; i++) {
            FMT.addColumn(new ColumnInfo(types[i], names[i], AccessMode.RW));
        }
        FMT.lock();
    }

    private MduKit() {
    }

    static IRecord rec(long id, String name, String city, Integer year) {
        // LONG columns hold BigInteger values in these records, so the id is wrapped. Every column
        // after year starts null until set or the step fills it.
        return new ArrayRecord(FMT, new Object[]{BigInteger.valueOf(id), name, city, year, null, null, null, null,
                null, null, null});
    }

    static IRecord set(IRecord r, int col, Object v) {
        // Long values become BigInteger to match how rec stores LONG columns; for example set(r,
        // MASTER, 50L) stores BigInteger 50. Other values, including Integer and Boolean, are
        // stored unchanged.
        r.internalSet(col, v instanceof Long ? BigInteger.valueOf((Long) v) : v);
        return r;
    }

    static ExpressionWrapper ex(String text) {
        return new ExpressionWrapper(text);
    }

    /**
     * Each bookkeeping role is bound by name to a column of FMT, so the column names here must
     * match the names in the static block.
     */
    static MduStandaloneBindings bindings() {
        MduStandaloneBindings b = new MduStandaloneBindings();
        b.setIdColumn("id");
        b.setMasterIdColumn("master");
        b.setMatchRuleNameColumn("rule");
        b.setMatchQualityColumn("q");
        b.setMatchRelatedIdColumn("rel");
        b.setRematchFlag("rematch");
        b.setIsolateFlag("isolate");
        b.setMasterIdFrom(100);
        return b;
    }

    /** Keyed by city; rule "same" matches names at most one edit apart with equal years. */
    static MdUnify step(MduMatchRule... proposalRules) {
        // The only key rule compares records with equal city values. A call to step() with no
        // arguments leaves proposalRules as an empty array.
        MduKeyRule key = new MduKeyRule();
        key.setKeys(new ExpressionWrapper[]{ex("city")});
        key.setMatchingRules(new MduMatchRule[]{
            rule("same", test("name", "editDistance", 1.0), test("year", "equality", null))});
        key.setProposalRules(proposalRules);
        MduPartition p = new MduPartition();
        p.setRules(new MduKeyRule[]{key});
        MdUnify s = new MdUnify();
        s.setStandaloneBindings(bindings());
        s.setPartitions(new MduPartition[]{p});
        return s;
    }

    static MduMatchRule rule(String name, MduMatchTest... tests) {
        MduMatchRule r = new MduMatchRule();
        r.setName(name);
        r.setTests(tests);
        return r;
    }

    static MduMatchTest test(String column, String function, Double limit) {
        MduMatchTest t = new MduMatchTest();
        t.setColumn(ex(column));
        t.setFunction(function);
        t.setLimit(limit);
        return t;
    }

    static Map<String, List<IRecord>> run(Properties props, MdUnify s, List<IRecord> recs, String... outs)
            throws Exception {
        // outs names the output endpoints to collect; the map is whatever StepRunner.run returns
        // for them.
        return new StepRunner(props).run(s, FMT, recs, outs);
    }

    static Map<String, List<IRecord>> run(MdUnify s, List<IRecord> recs, String... outs) throws Exception {
        return run(new Properties(), s, recs, outs);
    }

    /** Output records by id. */
    static Map<Long, IRecord> byId(Collection<IRecord> out) {
        Map<Long, IRecord> m = new HashMap<>();
        // If two records share an id, the later one replaces the earlier one in the map.
        out.forEach(r -> m.put(num(r, ID), r));
        return m;
    }

    static Long num(IRecord r, int col) {
        Object v = r.internalGet(col);
        // A null cell stays null; any Number, for example BigInteger 50, becomes 50L.
        return v == null ? null : ((Number) v).longValue();
    }

    /** The ids of the records sharing a master id, per master id. */
    static Set<Set<Long>> groups(Collection<IRecord> out) {
        Map<Long, Set<Long>> m = new HashMap<>();
        // Records without a master id all share the null key and so form one group. Sets compare
        // by content, so masters 100 and 101 over ids {1,2} and {3} give {{1,2},{3}} whatever the
        // master values are.
        out.forEach(r -> m.computeIfAbsent(num(r, MASTER), k -> new TreeSet<>()).add(num(r, ID)));
        return new HashSet<>(m.values());
    }
}
