/*
 * Stores a Character as its numeric char code in an INTEGER column, so 'A' becomes 65, and
 * restores it by casting the int back to char.
 */
package com.ixmerel.tools.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixmerel.tools.db.sqlite.ColumnDbType;

/**
 * 字符类型
 */
public class CharColumnConverter implements ColumnConverter<Character> {
    @Override
    public Character getFieldValue(Cursor cursor, int index) {
        // The cast keeps only the low 16 bits of the stored int.
        return cursor.isNull(index) ? null : (char) cursor.getInt(index);
    }

    @Override
    public Character getFieldValue(String fieldStringValue) {
        // Only the first character is kept, so "abc" gives 'a'.
        return TextUtils.isEmpty(fieldStringValue) ? null : fieldStringValue.charAt(0);
    }

    @Override
    public Object fieldValue2ColumnValue(Character fieldValue) {
        return fieldValue == null ? null : (int) fieldValue;
    }

    @Override
    public ColumnDbType getColumnDbType() {
        return ColumnDbType.INTEGER;
    }
}
