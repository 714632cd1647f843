/*
 * Shared test helpers that build MdUnify configuration beans over the fixed input format FMT. Each
 * builder fills a new bean from its arguments, and ew turns null text into a null
 * ExpressionWrapper, so optional parts such as conditions can be left out. bind must run before a
 * step's compilers or match function provider are used, because it sets the input format and
 * triggers onPropertiesChanged. model binds the step itself.
 */
package com.garnolor.mdu;

import com.garnolor.dqc.commons.type.DataType;
import com.garnolor.dqc.commons.type.DataTypeEnum;
import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.model.elements.data.AccessMode;
import com.garnolor.dqc.model.elements.data.ArrayRecord;
import com.garnolor.dqc.model.elements.data.ColumnInfo;
import com.garnolor.dqc.model.elements.data.IRecord;
import com.garnolor.dqc.model.elements.data.StandardRecordFormat;
import com.garnolor.dqc.model.elements.steps.bean.ExpressionWrapper;
import com.garnolor.dqc.tasks.identify.matcher.config.MatchingMeasure;

/** Builds MdUnify configurations in code over one input format: id, name, city, age, score. */
final class MduFixture {
    /**
     * Locked in the static block once its five columns are added, so every test sees the same
     * columns at indices 0 to 4.
     */
    static final StandardRecordFormat FMT = new StandardRecordFormat();

    static {
        FMT.addColumn(new ColumnInfo(RuntimeDataType.INTEGER, "id", AccessMode.RW));
        FMT.addColumn(new ColumnInfo(RuntimeDataType.STRING, "name", AccessMode.RW));
        FMT.addColumn(new ColumnInfo(RuntimeDataType.STRING, "city", AccessMode.RW));
        FMT.addColumn(new ColumnInfo(RuntimeDataType.INTEGER, "age", AccessMode.RW));
        FMT.addColumn(new ColumnInfo(RuntimeDataType.FLOAT, "score", AccessMode.RW));
        FMT.lock();
    }

    private MduFixture() {
    }

    static ExpressionWrapper ew(String text) {
        return text == null ? null : new ExpressionWrapper(text);
    }

    /**
     * Values go in column order: id, name, city, age and score.
     */
    static IRecord rec(Object... values) {
        return new ArrayRecord(FMT, values);
    }

    static MduPartition partition(String when, MduKeyRule... rules) {
        MduPartition p = new MduPartition();
        p.setWhen(ew(when));
        p.setRules(rules);
        return p;
    }

    static MduKeyRule keyRule(String key, MduMatchRule... rules) {
        MduKeyRule k = new MduKeyRule();
        // Each key rule built here has exactly one key expression.
        k.setKeys(new ExpressionWrapper[]{ew(key)});
        k.setMatchingRules(rules);
        return k;
    }

    static MduMatchRule rule(String when, String expression, MduMatchTest... tests) {
        MduMatchRule r = new MduMatchRule();
        r.setWhen(ew(when));
        r.setExpression(ew(expression));
        r.setTests(tests);
        return r;
    }

    /**
     * relative and allowEmpty set the test's relative and allow-empty-value options as given.
     */
    static MduMatchTest test(String column, String function, Double limit, boolean relative, boolean allowEmpty) {
        MduMatchTest t = new MduMatchTest();
        t.setColumn(ew(column));
        t.setFunction(function);
        t.setLimit(limit);
        t.setRelative(relative);
        t.setAllowEmptyValue(allowEmpty);
        return t;
    }

    static MatchingMeasure measure(String name, String expression) {
        MatchingMeasure m = new MatchingMeasure();
        m.setName(name);
        m.setExpression(ew(expression));
        return m;
    }

    static MatchFunction function(String name, DataTypeEnum argType, String expression) {
        MatchFunction f = new MatchFunction();
        f.setName(name);
        // The argument type sets the type of x and y in the function's expression.
        f.setArgumentType(new DataType(argType));
        f.setExpression(ew(expression));
        return f;
    }

    /** Sets the input format and binds the expressions, as the host does before a run. */
    static MdUnify bind(MdUnify step) {
        // The format is set before onPropertiesChanged, which binds against it.
        step.in.setRecordFormat(FMT);
        step.onPropertiesChanged();
        return step;
    }

    static MduModel model(MdUnify step) {
        // Binds the step first, so a model is never built over an unbound step.
        return new MduModel(bind(step), FMT, null);
    }
}
