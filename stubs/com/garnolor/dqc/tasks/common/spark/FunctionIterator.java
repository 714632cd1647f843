// Stand-in for the platform's FunctionIterator: maps each element of a source iterator lazily.
package com.garnolor.dqc.tasks.common.spark;

import java.util.Iterator;
import java.util.function.Function;

public class FunctionIterator<A, B> implements Iterator<B> {
    private final Iterator<A> source;
    private final Function<? super A, ? extends B> fn;

    public FunctionIterator(Iterator<A> source, Function<? super A, ? extends B> fn) {
        this.source = source;
        this.fn = fn;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public B next() {
        return fn.apply(source.next());
    }
}
