// Stand-in for the platform's IValidationContext: collects validation messages.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

public interface IValidationContext {
    void addMessage(Severity severity, String key, Object[] args, String path);

    default void addMessage(Severity severity, String key, Object[] args, PathContext path) {
        addMessage(severity, key, args, path.getPath());
    }

    /** The step being validated. */
    Object getElement();
}
