/*
 * Stand-in for Realm's RealmSchema, as a migration uses it: looks up a class schema by name.
 */
package io.realm;

public class RealmSchema {

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
