// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A chainable query on an entity's table, run by DbUtils.findAll / findFirst. */
public class Selector {
    private final Class<?> entityType;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private int limit = -1;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Adds "column op value" (several calls are ANDed); null means IS [NOT] NULL, booleans are 1/0. */
    public Selector where(String column, String op, Object value) {
        if (!op.matches("=|!=|<>|<|<=|>|>=")) throw new IllegalArgumentException("unsupported operator " + op);
        if (value == null) {
            conditions.add(quote(column) + (op.equals("=") ? " IS NULL" : " IS NOT NULL"));
        } else {
            conditions.add(quote(column) + " " + op + " ?");
            // bound as text: SQLite's column affinity turns it into a number for numeric columns
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        }
        return this;
    }

    public Selector orderBy(String column) {
        return orderBy(column, false);
    }

    public Selector orderBy(String column, boolean desc) {
        orders.add(quote(column) + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The SELECT statement; a non-negative {@code limitOverride} replaces the limit (used by findFirst). */
    public String toSql(int limitOverride) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(entityType.getSimpleName()));
        if (!conditions.isEmpty()) sql.append(" WHERE ").append(String.join(" AND ", conditions));
        if (!orders.isEmpty()) sql.append(" ORDER BY ").append(String.join(", ", orders));
        int max = limitOverride >= 0 ? limitOverride : limit;
        if (max >= 0 || offset > 0) sql.append(" LIMIT ").append(max).append(" OFFSET ").append(offset);
        return sql.toString();
    }

    /** The values bound to the "?" of toSql, in order. */
    public String[] getArgs() {
        return args.toArray(new String[0]);
    }

    /** Backquoted identifier: unlike "x", an unknown `x` is an error rather than a string literal. */
    private static String quote(String name) {
        return '`' + name.replace("`", "``") + '`';
    }
}
