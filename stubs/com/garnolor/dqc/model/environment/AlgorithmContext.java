// Stand-in for the platform's algorithm context: a process context and performance settings from Properties.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.commons.properties.IPerformanceSettings;
import com.garnolor.dqc.commons.properties.PerformanceSettings;

import java.util.Properties;

public class AlgorithmContext implements IAlgorithmContext {
    private final IProcessContext pc = new ProcessContext(new StderrLogger("dqc"));
    private final IPerformanceSettings ps;

    public AlgorithmContext(Properties props) {
        this.ps = new PerformanceSettings(props);
    }

    @Override
    public IProcessContext getProcessContext() {
        return pc;
    }

    @Override
    public IPerformanceSettings getPerformanceSettings() {
        return ps;
    }
}
