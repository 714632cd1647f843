// Stand-in for the platform's IPerformanceSettings: tuning settings of a run.
package com.garnolor.dqc.commons.properties;

public interface IPerformanceSettings {
    IRuntimeProperties getRuntimeProperties();
}
