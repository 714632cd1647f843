// Stand-in for the platform's Pair: an immutable key/value tuple, equal by both values.
package com.garnolor.dqc.tasks.common.spark;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements IPair<A, B>, Serializable {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public A _1() {
        return a;
    }

    @Override
    public B _2() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair<?, ?> p && Objects.equals(a, p.a) && Objects.equals(b, p.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        return "(" + a + "," + b + ")";
    }
}
