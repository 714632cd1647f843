// Stand-in for the platform's logger: info lines go to standard error as [tag/sub] message, debug is dropped.
package com.garnolor.dqc.commons.logging.loggers;

public class StderrLogger implements ILogger {
    private final String tag;

    public StderrLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String message) {
        System.err.println("[" + tag + "] " + message);
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public ILogger createSubLogger(String name) {
        return new StderrLogger(tag + "/" + name);
    }
}
