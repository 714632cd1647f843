/*
 * Reads a typed CSV into records, builds one MdUnify step in code and runs it through a
 * StepRunner, either locally or on Spark. main fills an empty StandardRecordFormat through
 * readCsv, which adds the header's columns and locks it. That same format is then used to validate
 * the step against the endpoints "out" and "proposals", to run it and to find the master id
 * column. Output records are sorted by master id and printed, and the proposals are printed only
 * after a local run.
 */
package com.garnolor.mdu.example;

import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.IRecordFormat;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.runner.StepRunner;
import com.garnolor.mdu.MdUnify;
import com.garnolor.mdu.MdUnifyProposal;
import com.garnolor.mdu.MduKeyRule;
import com.garnolor.mdu.MduMatchRule;
import com.garnolor.mdu.MduMatchTest;
import com.garnolor.mdu.MduPartition;
import com.garnolor.mdu.MduStandaloneBindings;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Runs MD unify over a CSV file: {@code MdUnifyExample [--spark] FILE.csv}. The header names each column as
 * {@code name:TYPE} (a DataTypeEnum name); fields are not quoted and an empty field is null. Prints the validation
 * messages, the output records grouped by master id and the proposals.
 */
public final class MdUnifyExample {
    private MdUnifyExample() {
    }

    public static void main(String[] args) throws Exception {
        // Any argument other than --spark is taken as the file name, so if several are given the
        // last one wins.
        boolean spark = false;
        String file = null;
        for (String a : args) {
            if (a.equals("--spark")) {
                spark = true;
            } else {
                file = a;
            }
        }
        // Without a file name the program prints usage and exits with status 2 before any file is
        // read.
        if (file == null) {
            System.err.println("usage: MdUnifyExample [--spark] FILE.csv");
            System.exit(2);
        }
        // Starts empty, and readCsv must fill and lock it before validate, run or getColumnIndex
        // use it.
        StandardRecordFormat fmt = new StandardRecordFormat();
        List<IRecord> records = readCsv(Path.of(file), fmt);
        MdUnify step = createStep();
        StepRunner runner = new StepRunner(new Properties());
        System.out.println("# validation");
        runner.validate(step, fmt, "out", "proposals").forEach(System.out::println);
        // A Spark run returns only the output records, so they are wrapped in a map under "out"; a
        // local run is asked for both endpoints.
        Map<String, List<IRecord>> res = spark ? Map.of("out", runner.runSpark(step, fmt, records))
                : runner.run(step, fmt, records, "out", "proposals");
        // Sorting works on this copy, so the list held by the result map keeps its order.
        List<IRecord> out = new ArrayList<>(res.get("out"));
        // The CSV header must declare master_id as LONG, because parse maps LONG to BigInteger and
        // the comparator below casts to it.
        int mid = fmt.getColumnIndex("master_id");
        // Records whose master id is null sort after all the others.
        out.sort(Comparator.comparing(r -> (BigInteger) r.internalGet(mid), Comparator.nullsLast(Comparator.naturalOrder())));
        System.out.println("# out");
        print(fmt, out);
        if (!spark) {
            System.out.println("# proposals");
            print(MdUnifyProposal.FORMAT, res.get("proposals"));
        }
    }

    /**
     * One partition keyed by city. Records match when their names are at most one edit apart and their birth years
     * are equal; names close by Jaro-Winkler give a proposal.
     */
    static MdUnify createStep() {
        // These names must match columns declared in the CSV header, since the bindings resolve
        // against the input format.
        MduStandaloneBindings b = new MduStandaloneBindings();
        b.setIdColumn("id");
        b.setMasterIdColumn("master_id");
        b.setMatchRuleNameColumn("match_rule");
        b.setMatchQualityColumn("match_quality");
        b.setMatchRelatedIdColumn("related_id");
        MduKeyRule key = new MduKeyRule();
        key.setName("city");
        // Keys on the lower-cased city, so "Boston" and "boston" fall into the same key group.
        key.setKeys(new ExpressionWrapper[]{new ExpressionWrapper("lower(city)")});
        // The equality test needs no threshold, so its limit is left null.
        key.setMatchingRules(new MduMatchRule[]{rule("same person", test("name", "editDistance", 1.0),
                test("birth_year", "equality", null))});
        key.setProposalRules(new MduMatchRule[]{rule("similar name", test("name", "jaroWinkler", 0.2))});
        MduPartition p = new MduPartition();
        p.setRules(new MduKeyRule[]{key});
        MdUnify step = new MdUnify();
        step.setStandaloneBindings(b);
        step.setPartitions(new MduPartition[]{p});
        return step;
    }

    private static MduMatchRule rule(String name, MduMatchTest... tests) {
        MduMatchRule r = new MduMatchRule();
        r.setName(name);
        r.setTests(tests);
        return r;
    }

    /**
     * Wraps the column name as an expression, so a test may also compare a computed value.
     */
    private static MduMatchTest test(String column, String function, Double limit) {
        MduMatchTest t = new MduMatchTest();
        t.setColumn(new ExpressionWrapper(column));
        t.setFunction(function);
        t.setLimit(limit);
        return t;
    }

    /**
     * Each header cell is split on ':' into a column name and a type name. A cell without ':'
     * fails at nt[1], an unknown type name fails in DataTypeEnum.valueOf, and an empty file fails
     * at lines.get(0).
     */
    static List<IRecord> readCsv(Path file, StandardRecordFormat fmt) throws Exception {
        List<String> lines = Files.readAllLines(file);
        List<DataTypeEnum> types = new ArrayList<>();
        for (String h : lines.get(0).split(",")) {
            String[] nt = h.trim().split(":");
            types.add(DataTypeEnum.valueOf(nt[1].trim()));
            fmt.addColumn(new ColumnInfo(types.get(types.size() - 1), nt[0].trim(), AccessMode.RW));
        }
        // Locked after all header columns are added and before any record is created from the
        // format.
        fmt.lock();
        List<IRecord> out = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so "1,Ann," yields three fields, the last
            // one null, instead of two.
            String[] f = line.split(",", -1);
            IRecord r = fmt.createNewRecord();
            // Fields beyond the header are ignored, and a short line leaves its trailing columns
            // unset.
            for (int i = 0; i < types.size() && i < f.length; i++) {
                r.internalSet(i, f[i].isEmpty() ? null : parse(types.get(i), f[i]));
            }
            out.add(r);
        }
        return out;
    }

    /**
     * LONG becomes BigInteger and FLOAT becomes BigDecimal. DAY expects ISO text such as
     * 2020-01-31, and DATETIME expects the JDBC form yyyy-mm-dd hh:mm:ss. BOOLEAN is true only for
     * "true" in any case, and any type not listed keeps the raw string.
     */
    private static Object parse(DataTypeEnum t, String s) {
        switch (t) {
            case BOOLEAN:
                return Boolean.valueOf(s);
            case INTEGER:
                return Integer.valueOf(s);
            case LONG:
                return new BigInteger(s);
            case FLOAT:
                return new BigDecimal(s);
            case DAY:
                return java.sql.Date.valueOf(LocalDate.parse(s));
            case DATETIME:
                return new Date(Timestamp.valueOf(s).getTime());
            default:
                return s;
        }
    }

    /**
     * Prints a line of column names and then one comma-joined line per record, writing null as an
     * empty field, which is how readCsv reads an empty field.
     */
    private static void print(IRecordFormat fmt, List<IRecord> recs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fmt.getColumnCount(); i++) {
            sb.append(i > 0 ? "," : "").append(fmt.getColumn(i).getName());
        }
        System.out.println(sb);
        for (IRecord r : recs) {
            // Reuses the builder for every row.
            sb.setLength(0);
            for (int i = 0; i < fmt.getColumnCount(); i++) {
                Object v = r.internalGet(i);
                sb.append(i > 0 ? "," : "").append(v == null ? "" : v);
            }
            System.out.println(sb);
        }
    }
}
