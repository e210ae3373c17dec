/*
 * Stores a race in Realm by copying a Race entity: the copying constructor takes the name,
 * departure time, length and unit flag, then turns each lap into a RaceLapDB, which in turn copies
 * its splits. Saving one RaceDB therefore writes the whole race, lap and split tree at once.
 */
package com.fenriro.b55.entities.db;

import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.RaceLap;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class RaceDB extends RealmObject {

    /**
     * The departure timestamp is the primary key, so two races with the same timestamp value would
     * share one key.
     */
    @PrimaryKey
    private long            departureTimestamp;
    private String          name;
    private int             length;
    private boolean         isMiles;
    private RealmList<RaceLapDB> laps;

    /**
     * Realm needs a no-argument constructor; creating the list here means getLaps returns an empty
     * list rather than null for a race with no laps.
     */
    public RaceDB() {
        laps = new RealmList<RaceLapDB>();
    }

    public RaceDB(Race race) {
        name = race.getName();
        departureTimestamp = race.getDepartureTimestamp();
        length = race.getLength();
        isMiles = race.isMiles();
        laps = new RealmList<RaceLapDB>();
        // Laps are appended in the order race.getLaps yields them, so the stored order matches the
        // entity.
        for(RaceLap lap : race.getLaps()) {
            laps.add(new RaceLapDB(lap));
        }
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public List<RaceLapDB> getLaps() {
        return laps;
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public int getLength() {
        return length;
    }
    
    public boolean isMiles() {
        return isMiles;
    }

}
