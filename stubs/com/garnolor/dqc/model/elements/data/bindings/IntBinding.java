// Stand-in for the platform's IntBinding: a binding of an INTEGER column (Integer values).
package com.garnolor.dqc.model.elements.data.bindings;

public class IntBinding extends Binding {
    public IntBinding(int index) {
        super(index);
    }
}
