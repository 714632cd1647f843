// Stand-in for the platform's ISparkStep: a step that can run as a Spark job.
package com.garnolor.dqc.tasks.common.spark;

import com.garnolor.dqc.model.environment.IAlgorithmContext;

public interface ISparkStep {
    ISparkDriver createSparkDriver(IAlgorithmContext ac);

    ISparkRuntime createSparkRuntime(IAlgorithmContext ac) throws Exception;
}
