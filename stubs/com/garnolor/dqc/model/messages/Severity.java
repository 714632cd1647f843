// Stand-in for the platform's Severity: the level of a validation message.
package com.garnolor.dqc.model.messages;

public enum Severity {
    INFO, WARNING, ERROR
}
