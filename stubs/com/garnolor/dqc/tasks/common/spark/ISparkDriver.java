// Stand-in for the platform's ISparkDriver: the job a Spark step runs on its records.
package com.garnolor.dqc.tasks.common.spark;

public interface ISparkDriver {
    void configure(ISparkDriverContext ctx);

    /** Turns the input records into the output records. */
    IRdd<SparkRecord> run(ISparkStepRuntimeContext ctx, IRdd<SparkRecord> input);
}
