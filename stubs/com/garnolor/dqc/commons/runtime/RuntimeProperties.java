// Stand-in for the platform's RuntimeProperties: process-wide settings from system properties.
package com.garnolor.dqc.commons.runtime;

public final class RuntimeProperties {
    private RuntimeProperties() {
    }

    /** The system property as an int; the default when it is unset or not an integer. */
    public static int getIntProperty(String key, int def) {
        return Integer.getInteger(key, def);
    }
}
