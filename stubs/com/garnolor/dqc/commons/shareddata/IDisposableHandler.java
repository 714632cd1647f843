// Stand-in for the platform's IDisposableHandler: released when the process context is disposed.
package com.garnolor.dqc.commons.shareddata;

public interface IDisposableHandler {
    void dispose() throws Exception;
}
