// Stand-in for the platform's IPairRdd: a distributed collection of key/value pairs.
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;

public interface IPairRdd<K, V> {
    IPairRdd<K, V> cache();

    IPairRdd<K, Iterable<V>> groupByKey();

    <K2, V2> IPairRdd<K2, V2> flatMapToPair(IRddFunction2<K, V, Iterator<IPair<K2, V2>>> fn);

    IPairRdd<K, V> reduceByKey(IRddFunction2<V, V, V> fn);

    IRdd<IPair<K, V>> mapToRdd();

    /** Only the left outer join (false, true, false) is supported: an unmatched left value gets a null right one. */
    <W> IPairRdd<K, IPair<V, W>> join(IPairRdd<K, W> other, boolean b1, boolean leftOuter, boolean b3);

    <K2, V2> IPairRdd<K2, V2> mapToPair(IRddPairFunction2<K, V, K2, V2> fn);

    IRdd<V> values();

    <W> IPairRdd<K, IPair<Iterable<V>, Iterable<W>>> cogroup(IPairRdd<K, W> other);

    <R> IRdd<R> map(IRddFunction2<K, V, R> fn);

    <R> IRdd<R> flatMap(IRddFunction2<K, V, Iterator<R>> fn);
}
