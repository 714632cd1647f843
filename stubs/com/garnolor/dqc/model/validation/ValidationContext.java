// Stand-in for the platform's validation context: keeps messages as text lines.
package com.garnolor.dqc.model.validation;

import com.garnolor.dqc.model.messages.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidationContext implements IValidationContext {
    private final Object element;
    private final List<String> messages = new ArrayList<>();

    public ValidationContext(Object element) {
        this.element = element;
    }

    @Override
    public void addMessage(Severity severity, String key, Object[] args, String path) {
        messages.add(severity + " " + key + " " + Arrays.toString(args) + " " + path);
    }

    @Override
    public Object getElement() {
        return element;
    }

    /** Each message as {@code SEVERITY key [args] path}. */
    public List<String> getMessages() {
        return messages;
    }
}
