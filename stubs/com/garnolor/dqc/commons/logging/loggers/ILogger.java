// Stand-in for the platform's ILogger: a tagged logger.
package com.garnolor.dqc.commons.logging.loggers;

public interface ILogger {
    void info(String message);

    void debug(String message);

    ILogger createSubLogger(String name);
}
