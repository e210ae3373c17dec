/*
 * Stand-in for the Realm database: an in-memory store with only the members this app calls; the
 * real Realm runtime needs its bytecode transformer and Android native libraries. Every instance
 * shares one store, so the data outlives close() (for the life of the process; nothing is written
 * to disk).
 *
 * Copy semantics: copyToRealm and copyToRealmOrUpdate store a copy of the given object graph
 * (RealmObject fields and RealmList elements are copied too) and return the stored copy, like
 * Realm's managed object. The callers pass fresh DB objects and ignore the result, but RunDB shares
 * its Chrono and summary objects with the Run the chrono screens keep in memory, so storing by
 * reference would let later changes to those objects reach the store. copyToRealmOrUpdate writes
 * the new values into the stored object with the same @PrimaryKey value.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every stored object in static tables that all instances share under one lock, copies
 * object graphs in by reflection and deletes by identity. Unlike Realm, it never checks which
 * thread uses an instance. A write transaction here only flags the instance and raises a shared
 * counter, so it does not take a lock that makes other writers wait, as Realm's does.
 */
public class Realm {

    private static final Object sLock = new Object();
    // Stored objects by class, nested ones included, in insertion order.
    private static final Map<Class<?>, List<RealmObject>> sTables = new HashMap<>();
    private static final Set<RealmObject> sManaged = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
    private static int sOpenTransactions;

    private boolean closed;
    private boolean inTransaction;

    private Realm() {
    }

    /**
     * Each call builds a new instance, unlike Realm, which hands back a cached, reference-counted
     * instance per thread and configuration. The configuration's schema version and migration are
     * never read here, so no migration ever runs.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Nested transactions are not allowed");
        }
        synchronized (sLock) {
            inTransaction = true;
            sOpenTransactions++;
        }
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("No transaction is open");
        }
        endTransaction();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object != null && primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
        }
        return copy(object, true);
    }

    public void close() {
        if (inTransaction) {
            endTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void endTransaction() {
        synchronized (sLock) {
            inTransaction = false;
            sOpenTransactions--;
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm");
        }
        synchronized (sLock) {
            return (E) copyObject(object, new IdentityHashMap<RealmObject, RealmObject>(), update);
        }
    }

    // ---- store, used by RealmQuery, RealmResults and RealmObject (callers hold no lock) ----

    static <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (sLock) {
            List<E> rows = new ArrayList<>();
            List<RealmObject> table = sTables.get(clazz);
            if (table != null) {
                for (RealmObject object : table) {
                    rows.add(clazz.cast(object));
                }
            }
            return rows;
        }
    }

    static void retainManaged(List<? extends RealmObject> objects) {
        synchronized (sLock) {
            for (Iterator<? extends RealmObject> it = objects.iterator(); it.hasNext(); ) {
                if (!sManaged.contains(it.next())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Removes the object from the store and from every stored list or field that links to it.
     */
    static void delete(RealmObject object) {
        synchronized (sLock) {
            // Any open transaction on any instance lets the delete go ahead, unlike Realm, which
            // requires a transaction on the Realm that the object belongs to.
            if (sOpenTransactions == 0) {
                throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
            }
            if (!sManaged.remove(object)) {
                throw new IllegalStateException("Object is not stored in Realm or was already deleted");
            }
            removeSame(sTables.get(object.getClass()), object);
            for (RealmObject owner : sManaged) {
                for (Field field : fields(owner.getClass())) {
                    Object value = get(field, owner);
                    if (value == object) {
                        set(field, owner, null);
                    } else if (value instanceof RealmList) {
                        removeSame((RealmList<?>) value, object);
                    }
                }
            }
        }
    }

    /**
     * Persisted fields: every non-static, non-transient field up to RealmObject.
     */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A field marked with Realm's @Ignore is still stored and copied here, unlike
                // Realm, which never persists such fields.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name '" + name + "' for " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static void removeSame(List<?> list, Object object) {
        if (list == null) {
            return;
        }
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == object) {
                it.remove();
            }
        }
    }

    private static RealmObject copyObject(RealmObject source, Map<RealmObject, RealmObject> copies, boolean update) {
        if (sManaged.contains(source)) {
            return source;
        }
        RealmObject target = copies.get(source);
        if (target != null) {
            return target;
        }
        Class<? extends RealmObject> clazz = source.getClass();
        Field key = primaryKey(clazz);
        if (key != null) {
            Object keyValue = get(key, source);
            List<RealmObject> table = sTables.get(clazz);
            if (table != null) {
                for (RealmObject stored : table) {
                    if (keyValue == null ? get(key, stored) == null : keyValue.equals(get(key, stored))) {
                        target = stored;
                        break;
                    }
                }
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + keyValue);
            }
        }
        boolean isNew = target == null;
        if (isNew) {
            try {
                java.lang.reflect.Constructor<? extends RealmObject> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                target = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(clazz.getSimpleName() + " needs a no-argument constructor", e);
            }
        }
        copies.put(source, target);
        for (Field field : fields(clazz)) {
            set(field, target, copyValue(get(field, source), copies, update));
        }
        if (isNew) {
            List<RealmObject> table = sTables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                sTables.put(clazz, table);
            }
            table.add(target);
            sManaged.add(target);
        }
        return target;
    }

    private static Object copyValue(Object value, Map<RealmObject, RealmObject> copies, boolean update) {
        if (value instanceof RealmObject) {
            return copyObject((RealmObject) value, copies, update);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyValue(element, copies, update));
            }
            return list;
        }
        return value;
    }
}
