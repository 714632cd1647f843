// Stand-in for the platform's ITemporaryFileProvider: a handle only, since storage here is in memory.
package com.garnolor.dqc.commons.fs;

public interface ITemporaryFileProvider {
}
