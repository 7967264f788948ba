/*
 * Maps a Boolean field to an SQLite INTEGER column as 1 or 0, and keeps null as null in both
 * directions.
 */
package com.ixmerel.tools.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixmerel.tools.db.sqlite.ColumnDbType;

/**
 * 布尔类型
 */
public class BooleanColumnConverter implements ColumnConverter<Boolean> {
    @Override
    public Boolean getFieldValue(Cursor cursor, int index) {
        // Only a stored value of exactly 1 reads as true, so 0, 2 and -1 all read as false.
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    @Override
    public Boolean getFieldValue(String fieldStringValue) {
        // A one-character string is true only if it is "1", so "0" or "y" give false, while longer
        // strings go through Boolean.valueOf, so "TRUE" gives true and "yes" gives false.
        return TextUtils.isEmpty(fieldStringValue) ? null :
                (fieldStringValue.length() == 1 ?
                        "1".equals(fieldStringValue) : Boolean.valueOf(fieldStringValue));
    }

    @Override
    public Object fieldValue2ColumnValue(Boolean fieldValue) {
        return fieldValue == null ? null : fieldValue ? 1 : 0;
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
