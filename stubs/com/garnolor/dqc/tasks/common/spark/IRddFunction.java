// Stand-in for the platform's IRddFunction: a one-argument function run on RDD elements.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddFunction<A, R> extends Serializable {
    R call(A a) throws Exception;
}
