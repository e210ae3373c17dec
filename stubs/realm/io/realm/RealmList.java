/*
 * Stand-in for Realm's RealmList: a plain ArrayList used for the to-many fields of the app's
 * entities; Realm copies its elements when the owner is stored.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
