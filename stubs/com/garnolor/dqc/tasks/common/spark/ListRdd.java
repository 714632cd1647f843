// Stand-in for the platform's RDD implementation: an IRdd over an in-memory list, in one partition.
package com.garnolor.dqc.tasks.common.spark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ListRdd<T> implements IRdd<T> {
    /** A function whose checked exceptions the RDD operations rethrow unchecked. */
    interface Fn<A, R> {
        R call(A a) throws Exception;
    }

    protected final List<T> items;

    public ListRdd(List<T> items) {
        this.items = items;
    }

    /** Applies fn to each element and collects the elements of the iterators it answers. */
    static <A, R> List<R> each(Iterable<A> in, Fn<A, Iterator<R>> fn) {
        List<R> out = new ArrayList<>();
        try {
            for (A a : in) {
                fn.call(a).forEachRemaining(out::add);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    static <R> Iterator<R> one(R r) {
        return Collections.singletonList(r).iterator();
    }

    @Override
    public IPairRdd<T, Long> zipWithUniqueId() {
        List<IPair<T, Long>> out = new ArrayList<>();
        for (T t : items) {
            out.add(new Pair<>(t, (long) out.size()));
        }
        return new ListPairRdd<>(out);
    }

    @Override
    public ListRdd<T> cache() {
        return this;
    }

    @Override
    public <K, V> IPairRdd<K, V> flatMapToPair(IRddFunction<T, Iterator<IPair<K, V>>> fn) {
        return new ListPairRdd<>(each(items, fn::call));
    }

    @Override
    public IRdd<T> filter(IRddFunction<T, Boolean> fn) {
        return new ListRdd<>(each(items, t -> fn.call(t) ? one(t) : Collections.emptyIterator()));
    }

    /**
     * The partition count is ignored and the same single list comes back, whereas a real
     * repartition spreads the elements over that many partitions, so code run here only ever sees
     * one partition.
     */
    @Override
    public IRdd<T> repartition(int partitions) {
        return this;
    }

    @Override
    public <K, V> IPairRdd<K, V> mapPartitionsToPair(IRddFunction<Iterator<T>, Iterator<IPair<K, V>>> fn) {
        return new ListPairRdd<>(each(List.of(items.iterator()), fn::call));
    }

    @Override
    public <K, V> IPairRdd<K, V> mapToPair(IRddPairFunction<T, K, V> fn) {
        return new ListPairRdd<>(each(items, t -> one(fn.call(t))));
    }

    @Override
    public <R> IRdd<R> flatMap(IRddFunction<T, Iterator<R>> fn) {
        return new ListRdd<>(each(items, fn::call));
    }

    @Override
    public IRdd<T> union(IRdd<T> other) {
        List<T> out = new ArrayList<>(items);
        out.addAll(other.collect());
        return new ListRdd<>(out);
    }

    @Override
    public List<T> collect() {
        return Collections.unmodifiableList(items);
    }
}
