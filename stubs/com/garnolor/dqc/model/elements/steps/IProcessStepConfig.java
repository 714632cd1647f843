// Stand-in for the platform's IProcessStepConfig: the type of a step configuration.
package com.garnolor.dqc.model.elements.steps;

public interface IProcessStepConfig {
}
