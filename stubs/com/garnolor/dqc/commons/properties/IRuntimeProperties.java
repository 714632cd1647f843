// Stand-in for the platform's IRuntimeProperties: typed runtime properties.
package com.garnolor.dqc.commons.properties;

/** Each getter answers the default when the key is unset. */
public interface IRuntimeProperties {
    boolean getBooleanProperty(String key, boolean def);

    int getIntProperty(String key, int def);
}
