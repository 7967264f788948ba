/*
 * Maps each storable field type to the converter that reads it from a Cursor, parses it from text
 * and turns it into the value bound to a statement, along with its SQLite storage class. The map
 * is filled once in the static initializer and is only read afterwards. Lookups match the exact
 * class, so a subclass of a supported type (for example a subclass of Date) finds no converter.
 * toColumnValue is the path statements and Selector take to bind a field value.
 */
package com.ixmerel.tools.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixmerel.tools.db.sqlite.ColumnDbType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The converter of each field type that can be stored: text, numbers, boolean, char, Date (as
 * milliseconds) and byte[]. Other types have none and are not stored.
 */
public class ColumnConverterFactory {

    /**
     * Both the primitive and the wrapper class are keys, because field types report primitive
     * classes while boxed values passed to toColumnValue always report their wrapper class.
     */
    private static final Map<Class<?>, ColumnConverter<?>> converters = new HashMap<Class<?>, ColumnConverter<?>>();

    static {
        BooleanColumnConverter b = new BooleanColumnConverter();
        converters.put(boolean.class, b);
        converters.put(Boolean.class, b);
        CharColumnConverter c = new CharColumnConverter();
        converters.put(char.class, c);
        converters.put(Character.class, c);
        converters.put(String.class, new StringColumnConverter());
        converters.put(Date.class, new DateColumnConverter());
        converters.put(byte[].class, new ByteArrayColumnConverter());
        // Each pair shares one NumberColumnConverter built with the wrapper class, and that class
        // decides how the converter reads, narrows and stores the value.
        for (Class<?>[] t : new Class<?>[][]{{int.class, Integer.class}, {long.class, Long.class},
                {short.class, Short.class}, {byte.class, Byte.class}, {float.class, Float.class}, {double.class, Double.class}}) {
            NumberColumnConverter n = new NumberColumnConverter(t[1]);
            converters.put(t[0], n);
            converters.put(t[1], n);
        }
    }

    private ColumnConverterFactory() {
    }

    /**
     * Returns null for a type with no converter, which is the case isSupportColumnConverter
     * reports as false.
     */
    public static ColumnConverter<?> getColumnConverter(Class<?> columnType) {
        return converters.get(columnType);
    }

    public static boolean isSupportColumnConverter(Class<?> columnType) {
        return converters.containsKey(columnType);
    }

    /**
     * The value as it is bound to a statement (Boolean as 1/0, Date as milliseconds...).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object toColumnValue(Object value) {
        // A null stays null, so it is bound as SQL NULL instead of going through a converter.
        if (value == null) return null;
        ColumnConverter converter = converters.get(value.getClass());
        // A value of a type with no converter, such as an enum, is bound as its toString() text.
        return converter == null ? value.toString() : converter.fieldValue2ColumnValue(value);
    }

    private static class StringColumnConverter implements ColumnConverter<String> {
        @Override
        public String getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getString(index);
        }

        @Override
        public String getFieldValue(String fieldStringValue) {
            return fieldStringValue;
        }

        @Override
        public Object fieldValue2ColumnValue(String fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.TEXT;
        }
    }

    private static class DateColumnConverter implements ColumnConverter<Date> {
        @Override
        public Date getFieldValue(Cursor cursor, int index) {
            // The isNull check comes first so a NULL column gives a null Date, not a Date built
            // from whatever getLong returns for NULL.
            return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
        }

        @Override
        public Date getFieldValue(String fieldStringValue) {
            // Empty or null text gives null; text that is not a whole number throws
            // NumberFormatException from parseLong.
            return TextUtils.isEmpty(fieldStringValue) ? null : new Date(Long.parseLong(fieldStringValue));
        }

        @Override
        public Object fieldValue2ColumnValue(Date fieldValue) {
            // The Date is stored as its milliseconds since the epoch, which is why the column type
            // is INTEGER.
            return fieldValue == null ? null : fieldValue.getTime();
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.INTEGER;
        }
    }

    private static class ByteArrayColumnConverter implements ColumnConverter<byte[]> {
        @Override
        public byte[] getFieldValue(Cursor cursor, int index) {
            return cursor.isNull(index) ? null : cursor.getBlob(index);
        }

        @Override
        public byte[] getFieldValue(String fieldStringValue) {
            return null;
        }

        @Override
        public Object fieldValue2ColumnValue(byte[] fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            return ColumnDbType.BLOB;
        }
    }

    /**
     * Integer types are stored as INTEGER, float and double as REAL.
     */
    private static class NumberColumnConverter implements ColumnConverter<Number> {
        private final Class<?> type;

        NumberColumnConverter(Class<?> type) {
            this.type = type;
        }

        @Override
        public Number getFieldValue(Cursor cursor, int index) {
            // NULL reads as null, so a wrapper field can keep its "no value" state.
            if (cursor.isNull(index)) return null;
            if (type == Float.class) return cursor.getFloat(index);
            if (type == Double.class) return cursor.getDouble(index);
            // Every integer type is read through getLong and then narrowed to the field's own type
            // by fromLong.
            return fromLong(cursor.getLong(index));
        }

        @Override
        public Number getFieldValue(String fieldStringValue) {
            if (TextUtils.isEmpty(fieldStringValue)) return null;
            if (type == Float.class) return Float.valueOf(fieldStringValue);
            if (type == Double.class) return Double.valueOf(fieldStringValue);
            // As in the Cursor read, integer types parse as long first, so "1.5" throws for an
            // Integer field while it parses for Float and Double.
            return fromLong(Long.parseLong(fieldStringValue));
        }

        private Number fromLong(long v) {
            // Narrowing keeps only the low bits, so a stored 300 read into a Byte field becomes 44
            // and a value above Integer.MAX_VALUE wraps for an int field.
            if (type == Integer.class) return (int) v;
            if (type == Short.class) return (short) v;
            if (type == Byte.class) return (byte) v;
            return v;
        }

        @Override
        public Object fieldValue2ColumnValue(Number fieldValue) {
            return fieldValue;
        }

        @Override
        public ColumnDbType getColumnDbType() {
            // Only Float and Double map to REAL; the other four number types map to INTEGER.
            return type == Float.class || type == Double.class ? ColumnDbType.REAL : ColumnDbType.INTEGER;
        }
    }
}
