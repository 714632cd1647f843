// Stand-in for the platform's LongBinding: a binding of a LONG column (BigInteger values).
package com.garnolor.dqc.model.elements.data.bindings;

public class LongBinding extends Binding {
    public LongBinding(int index) {
        super(index);
    }
}
