/*
 * Stand-in for Realm's DynamicRealm, the argument of RealmMigration.migrate: only its schema.
 */
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
