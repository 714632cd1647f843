// Stand-in for the platform's IFileSystem: the process file system.
package com.garnolor.dqc.commons.fs;

public interface IFileSystem {
    ITemporaryFileProvider getTemporaryFileProvider();
}
