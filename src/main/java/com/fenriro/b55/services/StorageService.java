package com.fenriro.b55.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.fenriro.b55.entities.Watch;
import com.google.gson.Gson;

/**
 * Put and save data in the sharedpreferences
 */
class StorageService {

    private static final String PREFERENCE_FILE_KEY = "com.fenriro.b55.racing.TEMP";
    private static final String PREFERENCE_WATCH_KEY = "PREFERENCE_WATCH_KEY";

    private final SharedPreferences mPref;
    private final Gson mGson;

    public StorageService(Context context) {
        mPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        mGson = new Gson();
    }


    /**
     * Returns a default Watch when nothing is saved. The stored text is Base64 of the Gson JSON.
     */
    public Watch load() {
        String json = mPref.getString(PREFERENCE_WATCH_KEY, null);

        //If nothing is stored, return a watch with default value.
        if (json == null) {
            return new Watch();
        }

        //Deserialize the watch
        json = new String(Base64.decode(json.getBytes(), Base64.DEFAULT));
        return mGson.fromJson(json, Watch.class);
    }

    public void save(Watch watch) {
        String json = mGson.toJson(watch);
        json =  Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
        // apply() writes to disk asynchronously, but later reads of mPref see the new value at
        // once.
        mPref.edit().putString(PREFERENCE_WATCH_KEY, json).apply();
    }


    /**
     * Delete a object from the preferences
     *
     * @param clazz class whose name is the preference key
     */
    public void delete(Class clazz) {
        // The key is the fully qualified class name, while the watch is stored under
        // PREFERENCE_WATCH_KEY.
        mPref.edit().remove(clazz.getName()).apply();
    }

    /**
     * Reset all the data in sharedpreference
     */
    public void reset() {
        // Removes every key in this preference file.
        mPref.edit().clear().apply();
    }


}
