// Stand-in for the platform's IObjectConvertor: a value conversion.
package com.garnolor.dqc.commons.util;

@FunctionalInterface
public interface IObjectConvertor<S, T> {
    T convert(S source);
}
