/*
 * Stand-in for io.realm.Realm (Realm Java): no Realm build runs on a desktop JVM, so this keeps
 * the objects in one in-memory store for the whole process, one table per model class. Writing
 * copies the fields of the given object into the stored one (matched by its @PrimaryKey field)
 * or into a new stored object; queries hand back the stored objects. Writes need a transaction,
 * which belongs to the calling thread; writes go straight to the store, so cancelling a
 * transaction ends it without undoing what was written in it. A test empties the store with deleteAll() inside a
 * transaction, as the app does.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

public class Realm implements Closeable {
    static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final ThreadLocal<Boolean> IN_TRANSACTION = ThreadLocal.withInitial(() -> false);
    private static boolean initialised;
    private boolean closed;

    public static synchronized void init(Context context) {
        initialised = true;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialised) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (IN_TRANSACTION.get()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        IN_TRANSACTION.set(true);
    }

    public void commitTransaction() {
        checkInTransaction();
        IN_TRANSACTION.set(false);
    }

    public void cancelTransaction() {
        checkInTransaction();
        IN_TRANSACTION.set(false);
    }

    public boolean isInTransaction() {
        return IN_TRANSACTION.get();
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        for (RealmObject object : objects) {
            store(object);
        }
    }

    /**
     * Like insertOrUpdate, but the class needs a @PrimaryKey and the stored object is returned.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store(object);
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static void checkInTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static List<Object> table(Class<?> clazz) {
        return TABLES.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    static boolean remove(Object row) {
        synchronized (TABLES) {
            return table(row.getClass()).removeIf(stored -> stored == row);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E store(E object) {
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        synchronized (TABLES) {
            List<Object> table = table(clazz);
            Object stored = null;
            for (Object row : table) {
                if (key != null && Objects.equals(value(key, row), value(key, object))) {
                    stored = row;
                    break;
                }
            }
            if (stored == null) {
                try {
                    stored = clazz.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("A RealmObject needs a public constructor with no arguments: " + clazz, e);
                }
                table.add(stored);
            }
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(stored, field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return (E) stored;
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
        }
    }

    static Object value(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
