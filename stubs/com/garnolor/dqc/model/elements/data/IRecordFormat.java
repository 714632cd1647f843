// Stand-in for the platform's IRecordFormat: the ordered columns of a record.
package com.garnolor.dqc.model.elements.data;

import com.garnolor.dqc.commons.serialize.ISerializer;
import com.garnolor.dqc.model.elements.data.bindings.Binding;
import com.garnolor.dqc.model.elements.data.bindings.BooleanBinding;
import com.garnolor.dqc.model.elements.data.bindings.DoubleBinding;
import com.garnolor.dqc.model.elements.data.bindings.StringBinding;

/** The binding factories throw IllegalArgumentException for an unknown column or a wrong type. */
public interface IRecordFormat {
    int getColumnCount();

    ColumnInfo getColumn(int index);

    /** -1 when absent. */
    int getColumnIndex(String name);

    /** Null when absent. */
    ColumnInfo getColumnByName(String name);

    IRecord createNewRecord();

    ISerializer<IRecord> serializer();

    /** A binding whose class follows the column type. */
    Binding createBinding(String name, AccessMode mode);

    StringBinding createStringBinding(String name, AccessMode mode);

    DoubleBinding createDoubleBinding(String name, AccessMode mode);

    BooleanBinding createBooleanBinding(String name, AccessMode mode);
}
