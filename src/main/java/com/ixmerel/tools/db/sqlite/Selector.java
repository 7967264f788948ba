/*
 * Builds a parameterized SELECT by collecting WHERE terms with their arguments and ORDER BY terms,
 * then renders them with toSql once the caller supplies the table name. Identifiers are quoted and
 * values go into an argument list, so only operators from a fixed list reach the SQL text.
 */
package com.ixmerel.tools.db.sqlite;

import com.ixmerel.tools.db.converter.ColumnConverterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A query on one entity's table: Selector.from(Entity.class).where("col", "=", value)
 * .orderBy("col", true); several where() calls are joined with AND. Values are bound as
 * parameters.
 */
public class Selector {

    /**
     * The operator is spliced into the SQL, so only these are allowed; append trims and
     * upper-cases it first, so " like " is accepted as LIKE.
     */
    private static final List<String> OPERATORS = Arrays.asList(
            "=", "!=", "<>", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IS", "IS NOT");

    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> whereArgs = new ArrayList<String>();
    private final StringBuilder orderBy = new StringBuilder();
    private int limit = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector where(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    private Selector append(String conj, String columnName, String op, Object value) {
        String o = op.trim().toUpperCase();
        if (!OPERATORS.contains(o)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        if (where.length() > 0) where.append(' ').append(conj).append(' ');
        where.append(quote(columnName)).append(' ');
        // The value is converted the same way it is bound elsewhere, so a Date compares as its
        // milliseconds.
        Object v = ColumnConverterFactory.toColumnValue(value);
        if (v == null) {
            // "= null" matches nothing in SQL; null is compared with IS / IS NOT
            where.append(o.equals("=") || o.equals("IS") ? "IS NULL" : "IS NOT NULL");
        } else {
            where.append(o).append(" ?");
            // Arguments are kept as text, in the order their "?" placeholders were appended.
            whereArgs.add(String.valueOf(v));
        }
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        if (orderBy.length() > 0) orderBy.append(", ");
        orderBy.append(quote(columnName)).append(desc ? " DESC" : " ASC");
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * The SELECT statement on tableName; its parameters are added to args.
     */
    public String toSql(String tableName, List<String> args) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(tableName));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
            // Arguments are appended, not set, so a caller can pass a list that already holds
            // earlier arguments.
            args.addAll(whereArgs);
        }
        if (orderBy.length() > 0) sql.append(" ORDER BY ").append(orderBy);
        // A limit of 0 or less adds no LIMIT clause.
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public static String quote(String name) {
        // Embedded double quotes are doubled, so the name my"col becomes "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
