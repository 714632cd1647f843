// Stand-in for the platform's IValidatedConfigElement: a configuration part that validates itself.
package com.garnolor.dqc.model.validation;

public interface IValidatedConfigElement {
    void validate(IValidationContext ctx, PathContext path);
}
