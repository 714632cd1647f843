// Stand-in for the platform's IProcessContext: logger, file system and disposable handlers of a run.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.fs.IFileSystem;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

public interface IProcessContext {
    ILogger getLogger();

    void addDisposableHandler(IDisposableHandler handler);

    IFileSystem getFileSystem();

    /** Disposes every handler added, the last added first; the first failure is thrown after all ran. */
    void dispose() throws Exception;
}
