/*
 * Supplies a shared Realm opened with schema version 1 and a migration that adds a flightDuration
 * field to ChronoFlightDB for databases still at version 0. It fills that field from the stored
 * timestamps. getInstance replaces the cached Realm whenever it is missing or closed, so a caller
 * that closes it gets a fresh one on the next call.
 */
package com.fenriro.b55.services;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class DB {

    private static final Object mLock = new Object();
    private static Realm sRealm;

    public static Realm getInstance() {
        synchronized (mLock) {
            if ((sRealm == null) || sRealm.isClosed()) {
                sRealm = Realm.getInstance(getRealmConfiguration());
            }
            return sRealm;
        }
    }

    /**
     * A new configuration is built on every call. The schema version here and the version checks
     * in migrate must change together: a database stored at version 0 is migrated to 1 when
     * opened.
     */
    public static RealmConfiguration getRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .schemaVersion(1)
                .migration(migration)
                .build();
    }

    /**
     * BEWARE : OverWriteAll on already used fields you destroy data !
     * Write your migration only on new fields or calculated field ( ex : flightDuration )
     */
    private static RealmMigration migration = new RealmMigration() {
        @Override public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

            RealmSchema schema = realm.getSchema();

            // Only databases created before version 1 lack the column, so a version-1 database
            // skips this branch and the field is neither added twice nor recomputed.
            if (oldVersion == 0) {
                schema
                        .get("ChronoFlightDB")
                        .addField("flightDuration", long.class, (FieldAttribute) null)
                        .transform(new RealmObjectSchema.Function() {
                            @Override
                            public void apply(DynamicRealmObject obj) {
                                // Example: takeOffTimestamp 1000 and landingTimestamp 4600 give a
                                // flightDuration of 3600, in whatever unit the two timestamps
                                // share.
                                obj.set("flightDuration", obj.getLong("landingTimestamp") - obj.getLong("takeOffTimestamp") );
                            }
                        });
            }
        }
    };

}
