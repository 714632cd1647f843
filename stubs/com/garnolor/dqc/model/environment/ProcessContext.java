// Stand-in for the platform's process context: a logger, an in-memory file system and the handlers to dispose.
package com.garnolor.dqc.model.environment;

import com.garnolor.dqc.commons.fs.IFileSystem;
import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.shareddata.IDisposableHandler;

import java.util.ArrayList;
import java.util.List;

public class ProcessContext implements IProcessContext {
    private final ILogger logger;
    private final List<IDisposableHandler> handlers = new ArrayList<>();
    private final ITemporaryFileProvider tfp = new ITemporaryFileProvider() {
    };
    private final IFileSystem fs = new IFileSystem() {
        @Override
        public ITemporaryFileProvider getTemporaryFileProvider() {
            return tfp;
        }
    };

    public ProcessContext(ILogger logger) {
        this.logger = logger;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    @Override
    public synchronized void addDisposableHandler(IDisposableHandler handler) {
        handlers.add(handler);
    }

    @Override
    public IFileSystem getFileSystem() {
        return fs;
    }

    @Override
    public synchronized void dispose() throws Exception {
        Exception first = null;
        for (int i = handlers.size() - 1; i >= 0; i--) {
            try {
                handlers.get(i).dispose();
            } catch (Exception e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        handlers.clear();
        if (first != null) {
            throw first;
        }
    }
}
