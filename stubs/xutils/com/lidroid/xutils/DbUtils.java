// Stand-in for xUtils 2, written for this app from its callers.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small object store on the app's SQLite database "xUtils.db": one table per entity class
 * (named after its simple name), one column per instance field, the field "id" as primary key.
 */
public class DbUtils {
    private static final String DB_NAME = "xUtils.db";
    private static final Map<String, DbUtils> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final List<Class<?>> SUPPORTED =
            Arrays.asList(int.class, long.class, boolean.class, float.class, double.class, String.class);

    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** One shared instance per database file (reopened if it was closed). */
    public static synchronized DbUtils create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = app.getDatabasePath(DB_NAME).getAbsolutePath();
        DbUtils utils = INSTANCES.get(path);
        if (utils == null || !utils.db.isOpen()) {
            utils = new DbUtils(app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
            INSTANCES.put(path, utils);
        }
        return utils;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        run(() -> {
            createTable(entityType);
            return null;
        });
    }

    /** All matching rows; an empty list when none or when the table doesn't exist yet. */
    public <T> List<T> findAll(Selector selector) throws DbException {
        return run(() -> query(selector, -1));
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = run(() -> query(selector, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Inserts the entity; a zero numeric id is assigned by SQLite and written back. */
    public void save(Object entity) throws DbException {
        forEach(Collections.singletonList(entity), e -> insert(e, false));
    }

    /** Inserts the entity, or replaces the row with the same id. */
    public void saveOrUpdate(Object entity) throws DbException {
        forEach(Collections.singletonList(entity), e -> insert(e, true));
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        forEach(entities, e -> insert(e, true));
    }

    /** Updates each entity's row, found by id. */
    public void updateAll(List<?> entities) throws DbException {
        forEach(entities, e -> {
            ContentValues values = values(e);
            values.remove(quote("id"));
            db.update(table(e.getClass()), values, "`id` = ?", idArg(e));
        });
    }

    /** Deletes each entity's row, found by id. */
    public void deleteAll(List<?> entities) throws DbException {
        forEach(entities, e -> db.delete(table(e.getClass()), "`id` = ?", idArg(e)));
    }

    /** Empties the table of this entity class (if it exists). */
    public void deleteAll(Class<?> entityType) throws DbException {
        run(() -> tableExists(entityType) ? db.delete(table(entityType), null, null) : 0);
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    private interface EntityWork {
        void run(Object entity) throws Exception;
    }

    /** Runs the work, turning any failure into a DbException. */
    private static <T> T run(Work<T> work) throws DbException {
        try {
            return work.run();
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Applies the work to each entity, all in one transaction. */
    private void forEach(List<?> entities, EntityWork work) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        run(() -> {
            db.beginTransaction();
            try {
                for (Object entity : entities) work.run(entity);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        });
    }

    private void createTable(Class<?> type) {
        List<String> defs = new ArrayList<>();
        for (Field f : columns(type)) {
            Class<?> t = f.getType();
            String sqlType = t == String.class ? "TEXT" : t == float.class || t == double.class ? "REAL" : "INTEGER";
            if (!f.getName().equals("id")) defs.add(quote(f.getName()) + " " + sqlType);
            else if (t == String.class) defs.add("`id` TEXT PRIMARY KEY");
            else defs.add("`id` INTEGER PRIMARY KEY AUTOINCREMENT");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table(type) + " (" + String.join(", ", defs) + ")");
    }

    private boolean tableExists(Class<?> type) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {type.getSimpleName()})) {
            return c.moveToFirst();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> query(Selector selector, int limit) throws Exception {
        List<T> result = new ArrayList<>();
        Class<?> type = selector.getEntityType();
        if (!tableExists(type)) return result;
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        try (Cursor c = db.rawQuery(selector.toSql(limit), selector.getArgs())) {
            while (c.moveToNext()) {
                Object entity = constructor.newInstance();
                for (Field f : columns(type)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) f.set(entity, read(c, i, f.getType()));
                }
                result.add((T) entity);
            }
        }
        return result;
    }

    /** Inserts (or, with replace, inserts-or-replaces) the entity's row, creating the table if needed. */
    private void insert(Object entity, boolean replace) throws Exception {
        Class<?> type = entity.getClass();
        createTable(type);
        ContentValues values = values(entity);
        Field id = idField(type);
        // a numeric id of 0 is left out so that SQLite assigns one, which is written back
        boolean assignId = id != null && id.getType() != String.class && ((Number) id.get(entity)).longValue() == 0;
        if (assignId) values.remove(quote("id"));
        long rowId = replace ? db.replaceOrThrow(table(type), null, values) : db.insertOrThrow(table(type), null, values);
        if (assignId) id.set(entity, id.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
    }

    /** The entity's column values, keyed by quoted column name (so SQL keywords are safe as field names). */
    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            Object v = f.get(entity);
            String name = quote(f.getName());
            if (v == null) values.putNull(name);
            else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
            else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
            else if (v instanceof Number) values.put(name, ((Number) v).longValue());
            else values.put(name, v.toString());
        }
        return values;
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == int.class) return c.getInt(i);
        if (t == long.class) return c.getLong(i);
        if (t == boolean.class) return c.getInt(i) != 0;
        if (t == float.class) return c.getFloat(i);
        if (t == double.class) return c.getDouble(i);
        return c.getString(i);
    }

    /** Persisted fields: non-static, non-transient int/long/boolean/float/double/String fields, superclasses included. */
    private static List<Field> columns(Class<?> type) {
        return COLUMNS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || !SUPPORTED.contains(f.getType())) continue;
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        });
    }

    private static Field idField(Class<?> type) {
        for (Field f : columns(type)) if (f.getName().equals("id")) return f;
        return null;
    }

    /** The where-argument selecting this entity's row by id. */
    private static String[] idArg(Object entity) throws Exception {
        Field id = idField(entity.getClass());
        if (id == null) throw new DbException(entity.getClass().getName() + " has no id field");
        return new String[] {String.valueOf(id.get(entity))};
    }

    private static String table(Class<?> type) {
        return quote(type.getSimpleName());
    }

    /** Backquoted identifier: unlike "x", an unknown `x` is an error rather than a string literal. */
    private static String quote(String name) {
        return '`' + name.replace("`", "``") + '`';
    }
}
