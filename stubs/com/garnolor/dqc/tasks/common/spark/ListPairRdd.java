// Stand-in for the platform's pair RDD implementation: an IPairRdd over an in-memory list of pairs.
package com.garnolor.dqc.tasks.common.spark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keys are grouped by equality, in the order they are first seen. */
public class ListPairRdd<K, V> extends ListRdd<IPair<K, V>> implements IPairRdd<K, V> {
    public ListPairRdd(List<IPair<K, V>> items) {
        super(items);
    }

    private static <K, V> Map<K, List<V>> group(List<IPair<K, V>> pairs) {
        Map<K, List<V>> out = new LinkedHashMap<>();
        for (IPair<K, V> p : pairs) {
            out.computeIfAbsent(p._1(), k -> new ArrayList<>()).add(p._2());
        }
        return out;
    }

    @Override
    public ListPairRdd<K, V> cache() {
        return this;
    }

    @Override
    public IPairRdd<K, Iterable<V>> groupByKey() {
        List<IPair<K, Iterable<V>>> out = new ArrayList<>();
        group(items).forEach((k, vs) -> out.add(new Pair<>(k, vs)));
        return new ListPairRdd<>(out);
    }

    @Override
    public <K2, V2> IPairRdd<K2, V2> flatMapToPair(IRddFunction2<K, V, Iterator<IPair<K2, V2>>> fn) {
        return new ListPairRdd<>(each(items, p -> fn.call(p._1(), p._2())));
    }

    @Override
    public IPairRdd<K, V> reduceByKey(IRddFunction2<V, V, V> fn) {
        return new ListPairRdd<>(each(group(items).entrySet(), e -> {
            Iterator<V> vs = e.getValue().iterator();
            V acc = vs.next();
            while (vs.hasNext()) {
                acc = fn.call(acc, vs.next());
            }
            return one(new Pair<>(e.getKey(), acc));
        }));
    }

    @Override
    public IRdd<IPair<K, V>> mapToRdd() {
        return this;
    }

    @Override
    public <W> IPairRdd<K, IPair<V, W>> join(IPairRdd<K, W> other, boolean b1, boolean leftOuter, boolean b3) {
        if (b1 || !leftOuter || b3) {
            throw new UnsupportedOperationException("only join(other, false, true, false)");
        }
        Map<K, List<W>> right = group(other.mapToRdd().collect());
        List<IPair<K, IPair<V, W>>> out = new ArrayList<>();
        for (IPair<K, V> p : items) {
            List<W> ws = right.get(p._1());
            if (ws == null) {
                out.add(new Pair<>(p._1(), new Pair<>(p._2(), null)));
            } else {
                ws.forEach(w -> out.add(new Pair<>(p._1(), new Pair<>(p._2(), w))));
            }
        }
        return new ListPairRdd<>(out);
    }

    @Override
    public <K2, V2> IPairRdd<K2, V2> mapToPair(IRddPairFunction2<K, V, K2, V2> fn) {
        return new ListPairRdd<>(each(items, p -> one(fn.call(p._1(), p._2()))));
    }

    @Override
    public IRdd<V> values() {
        return new ListRdd<>(each(items, p -> one(p._2())));
    }

    @Override
    public <W> IPairRdd<K, IPair<Iterable<V>, Iterable<W>>> cogroup(IPairRdd<K, W> other) {
        Map<K, List<V>> left = group(items);
        Map<K, List<W>> right = group(other.mapToRdd().collect());
        List<IPair<K, IPair<Iterable<V>, Iterable<W>>>> out = new ArrayList<>();
        left.forEach((k, vs) -> out.add(new Pair<>(k, new Pair<>(vs, right.getOrDefault(k, List.of())))));
        right.forEach((k, ws) -> {
            if (!left.containsKey(k)) {
                out.add(new Pair<>(k, new Pair<>(List.of(), ws)));
            }
        });
        return new ListPairRdd<>(out);
    }

    @Override
    public <R> IRdd<R> map(IRddFunction2<K, V, R> fn) {
        return new ListRdd<>(each(items, p -> one(fn.call(p._1(), p._2()))));
    }

    @Override
    public <R> IRdd<R> flatMap(IRddFunction2<K, V, Iterator<R>> fn) {
        return new ListRdd<>(each(items, p -> fn.call(p._1(), p._2())));
    }
}
