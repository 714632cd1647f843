// Stand-in for the platform's IMRStepPoint: marker of a MapReduce-aware step.
package com.garnolor.dqc.tasks.common.hadoop;

public interface IMRStepPoint {
}
