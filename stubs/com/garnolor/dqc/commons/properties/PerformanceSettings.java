// Stand-in for the platform's PerformanceSettings: runtime properties read from a Properties.
package com.garnolor.dqc.commons.properties;

import java.util.Properties;

public class PerformanceSettings implements IPerformanceSettings, IRuntimeProperties {
    private final Properties props;

    public PerformanceSettings(Properties props) {
        this.props = props;
    }

    @Override
    public IRuntimeProperties getRuntimeProperties() {
        return this;
    }

    @Override
    public boolean getBooleanProperty(String key, boolean def) {
        String v = props.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    /** A value that is not an integer throws NumberFormatException. */
    @Override
    public int getIntProperty(String key, int def) {
        String v = props.getProperty(key);
        return v == null ? def : Integer.parseInt(v.trim());
    }
}
