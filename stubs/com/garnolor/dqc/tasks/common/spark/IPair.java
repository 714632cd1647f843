// Stand-in for the platform's IPair: a key/value tuple.
package com.garnolor.dqc.tasks.common.spark;

public interface IPair<A, B> {
    A _1();

    B _2();
}
