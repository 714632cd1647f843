// Stand-in for the platform's IRddPairFunction2: a function from a key/value pair to another pair.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;

public interface IRddPairFunction2<A, B, K, V> extends Serializable {
    IPair<K, V> call(A a, B b) throws Exception;
}
