// Stand-in for the platform's IAlgorithmContext: what a running step sees of its host.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.properties.IPerformanceSettings;

public interface IAlgorithmContext {
    IProcessContext getProcessContext();

    IPerformanceSettings getPerformanceSettings();
}
