// Stand-in for the platform's UnionFind: the project's MduUnionFind with find as getRoot.
package com.garnolor.dqc.io.data.grouping;

import com.garnolor.dqc.commons.fs.ITemporaryFileProvider;
import com.garnolor.mdu.MduUnionFind;

import java.io.IOException;

public class UnionFind extends MduUnionFind {

    public UnionFind(long mem, ITemporaryFileProvider tfp) {
        super(mem, tfp);
    }

    /** The root id of the component holding id. */
    public long find(long id) throws IOException {
        return getRoot(id);
    }
}
