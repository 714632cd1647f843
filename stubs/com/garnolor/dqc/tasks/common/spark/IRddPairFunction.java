// Stand-in for the platform's IRddPairFunction: a function from an RDD element to a key/value pair.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddPairFunction<A, K, V> extends Serializable {
    IPair<K, V> call(A a) throws Exception;
}
