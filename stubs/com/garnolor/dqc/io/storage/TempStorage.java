// Stand-in for the platform's TempStorage: a size budget only, as every store here is in memory.
package com.garnolor.dqc.io.storage;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;

public class TempStorage {

    public TempStorage(long size, ITemporaryFileProvider tfp) {
    }
}
