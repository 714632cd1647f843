// Stand-in for the platform's ISerializer: a stream codec for one value type.
package com.garnolor.dqc.commons.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISerializer<T> {
    void serialize(T obj, OutputStream out) throws IOException;

    T deserialize(InputStream in) throws IOException;
}
