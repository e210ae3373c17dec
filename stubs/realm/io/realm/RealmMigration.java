/*
 * Stand-in for Realm's RealmMigration: the callback DB.java passes in its configuration.
 */
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
