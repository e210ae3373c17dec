/*
 * Stand-in for Realm's RealmResults: the objects a query matched, in query order. Objects deleted
 * later drop out of size() and get(); iteration runs over a snapshot, so deleting inside a
 * for-each loop neither skips elements nor throws.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        Realm.retainManaged(rows);
        return rows.get(location);
    }

    @Override
    public int size() {
        Realm.retainManaged(rows);
        return rows.size();
    }

    @Override
    public Iterator<E> iterator() {
        Realm.retainManaged(rows);
        return new ArrayList<>(rows).iterator();
    }

    /**
     * Deletes every object still in these results. Must run inside a transaction.
     */
    public void deleteAllFromRealm() {
        Realm.retainManaged(rows);
        for (E object : new ArrayList<>(rows)) {
            object.deleteFromRealm();
        }
        rows.clear();
    }
}
