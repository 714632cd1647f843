// Stand-in for the platform's AccessMode: how a column or binding is used.
package com.garnolor.dqc.model.elements.data;

public enum AccessMode {
    READ, WRITE, RW
}
