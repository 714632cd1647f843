// Stand-in for the platform's ComplexStepBase: the base class of step instances.
package com.garnolor.dqc.model.elements.steps;

public abstract class ComplexStepBase implements IComplexStep {
}
