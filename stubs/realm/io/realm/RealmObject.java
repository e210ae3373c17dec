/*
 * Stand-in for Realm's RealmObject: base class of the app's stored entities, backed by the
 * in-memory store in Realm. It has no fields and implements nothing, so Serializable subclasses
 * (Chrono and the chrono summaries) still serialise.
 */
package io.realm;

public abstract class RealmObject {

    /**
     * Removes this stored object (by identity) from the store and from the stored lists holding
     * it. Must run inside a transaction.
     */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
