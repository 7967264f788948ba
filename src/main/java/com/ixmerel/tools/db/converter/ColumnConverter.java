/*
 * Converts a field of type T to and from a column value, reading either from a Cursor cell or from
 * a string.
 */
package com.ixmerel.tools.db.converter;

import android.database.Cursor;

import com.ixmerel.tools.db.sqlite.ColumnDbType;

public interface ColumnConverter<T> {
    T getFieldValue(Cursor cursor, int index);

    T getFieldValue(String fieldStringValue);

    Object fieldValue2ColumnValue(T fieldValue);

    ColumnDbType getColumnDbType();
}
