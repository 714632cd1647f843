// Stand-in for the platform's IListValuesProvider: selectable values of a property.
package com.garnolor.dqc.tasks.common.listValuesProviders;

import com.garnolor.dqc.model.elements.steps.IProcessStepConfig;

import java.util.Collection;

public interface IListValuesProvider {
    Collection<String> getValues(String snm, IProcessStepConfig ps, String pp);
}
