// Stand-in for the platform's ISparkStepRuntimeContext: where Spark functions find the step's runtime.
package com.garnolor.dqc.tasks.common.spark;

public interface ISparkStepRuntimeContext {
    ISparkRuntime getRuntime();
}
