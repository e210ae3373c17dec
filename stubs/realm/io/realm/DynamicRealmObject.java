/*
 * Stand-in for Realm's DynamicRealmObject, the row a migration transform reads and writes by
 * field name; here a map of values.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {

    private final Map<String, Object> values = new HashMap<>();

    DynamicRealmObject() {
    }

    public long getLong(String fieldName) {
        Object value = values.get(fieldName);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' holds no integer");
        }
        return ((Number) value).longValue();
    }

    public void set(String fieldName, Object value) {
        values.put(fieldName, value);
    }
}
