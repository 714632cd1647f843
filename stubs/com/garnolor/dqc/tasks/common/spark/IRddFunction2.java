// Stand-in for the platform's IRddFunction2: a two-argument function run on RDD elements.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddFunction2<A, B, R> extends Serializable {
    R call(A a, B b) throws Exception;
}
