// Stand-in for the platform's ComparableComparator: natural ordering.
package com.garnolor.dqc.commons.util.compare;

import java.util.Comparator;

/** Natural order, nulls first. */
public class ComparableComparator<T extends Comparable<T>> implements Comparator<T> {
    /** Raw on purpose: callers assign it to Comparator<Long>, Comparator<String> and others. */
    @SuppressWarnings("rawtypes")
    public static final ComparableComparator INSTANCE = new ComparableComparator();

    @Override
    public int compare(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
