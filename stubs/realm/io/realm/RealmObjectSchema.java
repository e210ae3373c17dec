/*
 * Stand-in for Realm's RealmObjectSchema, as a migration uses it. The in-memory store keeps no
 * schema and starts at the configured version, so there are no old rows to change: addField and
 * transform do nothing but return this.
 */
package io.realm;

public class RealmObjectSchema {

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
