// Stand-in for the platform's SimpleSparkDriver: a driver template built around apply.
package com.garnolor.dqc.tasks.common.spark;

public abstract class SimpleSparkDriver implements ISparkDriver {
    @Override
    public void configure(ISparkDriverContext ctx) {
    }

    protected abstract IRdd<SparkRecord> apply(ISparkStepRuntimeContext ctx, IRdd<SparkRecord> rdd);

    @Override
    public IRdd<SparkRecord> run(ISparkStepRuntimeContext ctx, IRdd<SparkRecord> input) {
        return apply(ctx, input);
    }
}
