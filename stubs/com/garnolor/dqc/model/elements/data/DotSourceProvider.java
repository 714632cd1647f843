// Stand-in for the platform's DotSourceProvider: named record sources for expression names.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.expressions.model.elements.ColumnValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Sources by name (null for bare names), each with a row order and a format read when compiling. */
public class DotSourceProvider {
    private final Map<String, Integer> rows = new LinkedHashMap<>();
    private final Map<String, Supplier<IRecordFormat>> formats = new LinkedHashMap<>();

    public static DotSourceProvider getDSPForFormat(IRecordFormat fmt) {
        return new DotSourceProvider().add(null, 0, () -> fmt);
    }

    public DotSourceProvider add(String name, int rowOrder, Supplier<IRecordFormat> format) {
        rows.put(name, rowOrder);
        formats.put(name, format);
        return this;
    }

    /** Resolves {@code source.column} (source null for a bare name). */
    public ColumnValue resolve(String source, String column) {
        IRecordFormat fmt = formats.containsKey(source) ? formats.get(source).get() : null;
        int index = fmt == null ? -1 : fmt.getColumnIndex(column);
        if (index < 0) {
            throw new IllegalArgumentException("unknown name " + (source == null ? "" : source + ".") + column);
        }
        return new ColumnValue(column, rows.get(source), fmt.getColumn(index).getType(), index);
    }
}
