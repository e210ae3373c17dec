/*
 * Stores a regularity rally by copying a RegRally entity: departure time, name, split flag and
 * total time are taken directly. Each child entry becomes a RegRallyChildDB in the childs list.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RegRallyDB extends RealmObject {

    /**
     * The departure timestamp doubles as the primary key, so rallies are told apart by start
     * value.
     */
    @PrimaryKey
    private long departureTimestamp;
    private String name;
    private RealmList<RegRallyChildDB> childs;
    private boolean isSplit;
    private long totalTime;

    /**
     * This constructor creates no childs list, so getChilds returns null on an object built this
     * way until a list is assigned.
     */
    public RegRallyDB() {
    }

    public RegRallyDB(RegRally rally) {
        departureTimestamp = rally.getDepartureTimestamp();
        name = rally.getName();
        isSplit = rally.isSplit();
        totalTime = rally.getTotalTime();
        childs = new RealmList<RegRallyChildDB>();
        // Children are copied in the order rally.getChilds yields them.
        for (RegRallyChild child : rally.getChilds()) {
            childs.add(new RegRallyChildDB(child));
        }
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public String getName() {
        return name;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public RealmList<RegRallyChildDB> getChilds() {
        return childs;
    }

    public long getTotalTime() {
        return totalTime;
    }
}
