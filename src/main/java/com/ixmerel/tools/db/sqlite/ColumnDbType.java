/*
 * Lists the four SQLite storage classes, and toString() gives each one's SQL type name.
 */
package com.ixmerel.tools.db.sqlite;

/**
 * SQLite storage class of a column.
 */
public enum ColumnDbType {
    INTEGER("INTEGER"), REAL("REAL"), TEXT("TEXT"), BLOB("BLOB");

    private final String value;

    ColumnDbType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
