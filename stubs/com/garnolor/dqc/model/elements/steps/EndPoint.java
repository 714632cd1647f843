// Stand-in for the platform's EndPoint: a named input or output of a step with its record format.
package com.garnolor.dqc.model.elements.steps;

import com.garnolor.dqc.model.elements.data.IRecordFormat;

import java.util.ArrayList;
import java.util.List;

public class EndPoint {
    /** Called with the old and the new format whenever the format is set. */
    @FunctionalInterface
    public interface IRecordFormatListener {
        void formatChanged(IRecordFormat oldFormat, IRecordFormat newFormat);
    }

    private final String name;
    private final boolean input;
    private final List<IRecordFormatListener> listeners = new ArrayList<>();
    private IRecordFormat format;
    private boolean connected;

    /** minConnections: how many connections the endpoint needs (0 leaves it optional). */
    public EndPoint(Object owner, String name, boolean input, boolean optional, int minConnections) {
        this.name = name;
        this.input = input;
    }

    public String getName() {
        return name;
    }

    public boolean isInput() {
        return input;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public IRecordFormat getRecordFormat() {
        return format;
    }

    public void setRecordFormat(IRecordFormat format) {
        IRecordFormat old = this.format;
        this.format = format;
        for (IRecordFormatListener l : listeners) {
            l.formatChanged(old, format);
        }
    }

    public void addRecordFormatListener(IRecordFormatListener l) {
        listeners.add(l);
    }
}
