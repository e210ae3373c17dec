/*
 * Keeps the app's single in-memory Watch and persists it through StorageService after each change.
 * The instance is created lazily under a lock from the application context. Its constructor loads
 * the stored Watch at once, so getters see saved state from the first call. Each race, rally and
 * RegRally mutator forwards to the matching Watch method and then saves the whole Watch. Getters
 * return whatever list the Watch returns.
 */
package com.fenriro.b55.services;

import android.content.Context;

import com.fenriro.b55.entities.Race;
import com.fenriro.b55.entities.Rally;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.Watch;

import java.util.List;

import timber.log.Timber;

/**
 * This manager will hold the actual state of the watch
 */
public class WatchService {


    /**
     * Built on the first getInstance call and shared for the life of the process; it is accessed
     * only while holding mLock.
     */
    private static WatchService sInstance;

    /**
     * Lock object for thread safe singleton access
     */
    private static final Object mLock = new Object();

    // === class attribute
    private Watch mWatch;
    private final StorageService mStorageService;

    // === context
    private final Context mContext;

    /**
     * Only the application context is kept, so this process-wide instance never holds on to a
     * short-lived Activity passed in by a caller.
     */
    public static WatchService getInstance(Context context) {
        synchronized (mLock) {
            if (sInstance == null)
                sInstance = new WatchService(context.getApplicationContext());
            return sInstance;
        }
    }

    private WatchService(Context context) {
        Timber.e("xxxCreated");
        mContext = context;
        mStorageService = new StorageService(mContext);
        loadWatchState();
    }

    /**
     * StorageService already returns a default Watch when nothing is stored. The null check also
     * gives a default Watch when the stored value deserializes to null.
     */
    private void loadWatchState() {
        mWatch = mStorageService.load();
        if (mWatch == null) {
            mWatch = new Watch();
        }
    }

    private void saveWatchState() {
        mStorageService.save(mWatch);
    }

    /*
     * === RACE API
     */

    public List<Race> getRaces() {
        Timber.e("WS:getRaces()" );
        return mWatch.getRaces();
    }

    /**
     * Every mutator serializes and stores the full Watch, so each call rewrites the entire stored
     * value rather than a single entry.
     */
    public void addRace(Race race) {
        Timber.e("WS:addRace()" + race.getDepartureTimestamp() );
        mWatch.addRace(race);
        saveWatchState();
    }

    public void updateOrCreateRace(int index, Race race) {
        Timber.e("WS:updateOrCreateRace:" + index );
        mWatch.updateOrCreateRace(index, race);
        saveWatchState();
    }

    public void deleteRace(int index) {
        Timber.e("WS:deleteRace:" + index );
        mWatch.deleteRace(index);
        saveWatchState();
    }

    public void clearRaces() {
        Timber.e("WS:clearRaces()" );
        mWatch.clearRace();
        saveWatchState();
    }


    /*
     * === RALLY API
     */
    public List<Rally> getRallies() {
        Timber.e("WS:getRallies()" );
        return mWatch.getRallies();
    }

    public void addRally(Rally rally) {
        Timber.e("WS:addRally()"  );
        mWatch.addRally(rally);
        saveWatchState();
    }

    public void updateOrCreateRally(int index, Rally rally) {
        Timber.e("WS:updateOrCreateRally:" + index );
        mWatch.updateOrCreateRally(index, rally);
        saveWatchState();
    }

    public void deleteRally(int index) {
        Timber.e("WS:deleteRally:" + index );
        mWatch.deleteRally(index);
        saveWatchState();
    }

    public void clearRallies() {
        Timber.e("WS:clearRallies()" );
        mWatch.clearRally();
        saveWatchState();
    }

    /*
     * === REGRALLY API
     */
    public List<RegRally> getRegRallies() {
        Timber.e("WS:getRegRallies()" );
        return mWatch.getRegRallies();
    }

    public void addRegRally(RegRally regRally) {
        Timber.e("WS:addRegRally()" );
        mWatch.addRegRally(regRally);
        saveWatchState();
    }

    public void updateOrCreateRegRally(int index, RegRally regRally) {
        Timber.e("WS:updateOrCreateRegRally:" + index );
        mWatch.updateOrCreateRegRally(index, regRally);
        saveWatchState();
    }

    public void deleteRegRally(int index) {
        Timber.e("WS:deleteRegRally:" + index );
        mWatch.deleteRegRally(index);
        saveWatchState();
    }

    public void clearRegRallies() {
        Timber.e("WS:clearRegRallies()" );
        mWatch.clearRegRally();
        saveWatchState();
    }

    /*
     * === RESET
     */

    public void clearAll() {
        // Replaces the in-memory Watch with defaults and clears the whole preference file. Nothing
        // is saved afterwards, so a later load also yields a default Watch through
        // StorageService's empty-preference path.
        Timber.e("WS:reset()" );
        mWatch = new Watch();
        mStorageService.reset();
    }


}
