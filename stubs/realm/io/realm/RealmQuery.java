/*
 * Stand-in for Realm's RealmQuery: filters the objects of one class in the in-memory store by
 * equality on Java field names (read by reflection).
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the objects of one class whose fields equal every value given to equalTo by scanning all
 * stored rows each time findFirst, findAll, findAllSorted or count runs.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        Field field = Realm.field(clazz, fieldName);
        Class<?> type = field.getType();
        if (type != long.class && type != int.class && type != short.class && type != byte.class
                && type != Long.class && type != Integer.class && type != Short.class && type != Byte.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not an integer field");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        Field field = Realm.field(clazz, fieldName);
        if (field.getType() != boolean.class && field.getType() != Boolean.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a boolean field");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches());
    }

    /**
     * Ascending by the field's value; equal values keep their stored order, nulls come first.
     */
    public RealmResults<E> findAllSorted(String fieldName) {
        final Field field = Realm.field(clazz, fieldName);
        List<E> matches = matches();
        Collections.sort(matches, new Comparator<E>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public int compare(E a, E b) {
                Comparable va = (Comparable) Realm.get(field, a);
                Comparable vb = (Comparable) Realm.get(field, b);
                if (va == null || vb == null) {
                    return va == vb ? 0 : (va == null ? -1 : 1);
                }
                return va.compareTo(vb);
            }
        });
        return new RealmResults<>(matches);
    }

    public long count() {
        return matches().size();
    }

    private List<E> matches() {
        realm.checkOpen();
        List<E> matches = new ArrayList<>();
        for (E object : Realm.rows(clazz)) {
            if (accepts(object)) {
                matches.add(object);
            }
        }
        return matches;
    }

    private boolean accepts(E object) {
        for (int i = 0; i < fields.size(); i++) {
            Object value = Realm.get(fields.get(i), object);
            Object wanted = values.get(i);
            if (wanted instanceof Long) {
                if (!(value instanceof Number) || ((Number) value).longValue() != (Long) wanted) {
                    return false;
                }
            } else if (!wanted.equals(value)) {
                return false;
            }
        }
        return true;
    }
}
