// Stand-in for the platform's IRdd: a distributed collection of elements.
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;
import java.util.List;

public interface IRdd<T> {
    /** Pairs each element with an index unique across partitions. */
    IPairRdd<T, Long> zipWithUniqueId();

    IRdd<T> cache();

    <K, V> IPairRdd<K, V> flatMapToPair(IRddFunction<T, Iterator<IPair<K, V>>> fn);

    IRdd<T> filter(IRddFunction<T, Boolean> fn);

    IRdd<T> repartition(int partitions);

    <K, V> IPairRdd<K, V> mapPartitionsToPair(IRddFunction<Iterator<T>, Iterator<IPair<K, V>>> fn);

    <K, V> IPairRdd<K, V> mapToPair(IRddPairFunction<T, K, V> fn);

    <R> IRdd<R> flatMap(IRddFunction<T, Iterator<R>> fn);

    IRdd<T> union(IRdd<T> other);

    /** The elements, for the runner. */
    List<T> collect();
}
