// Stand-in for the platform's IComplexStep: a step instance the host runs once.
package com.garnolor.dqc.model.elements.steps;

public interface IComplexStep {
    void run() throws Exception;
}
