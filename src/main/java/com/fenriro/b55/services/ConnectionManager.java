/*
 * Builds one Retrofit REST client per process and exposes its generated FirmwareService, whose
 * only call fetches a firmware description from the fixed endpoint. getInstance creates the sole
 * instance lazily while holding a lock, and callers then reach the HTTP call through
 * getFirmwareService.
 */
package com.fenriro.b55.services;

import com.fenriro.b55.dfu.DFUConstants;
import com.fenriro.b55.entities.FirmwareCheck;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;

public class ConnectionManager {

    /**
     * Created on the first getInstance call and kept for the life of the process; it is read and
     * written only while holding mLock.
     */
    private static ConnectionManager cm;
    private static final Object mLock = new Object();
    private final FirmwareService firmwareService;

    public static ConnectionManager getInstance() {
        synchronized (mLock) {
            if (cm == null) {
                cm = new ConnectionManager();
            }
            return cm;
        }
    }

    private ConnectionManager() {
        // The adapter is built once, so every FirmwareService request shares this one OkHttp
        // client and endpoint.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint("http://app.example")
                .setClient(new OkClient(new OkHttpClient()))
                .build();
        firmwareService = restAdapter.create(FirmwareService.class);
    }

    public FirmwareService getFirmwareService() {
        return firmwareService;
    }


    /*
     *
     * REST APIs Interface
     *
     */

    public interface FirmwareService {

        /**
         * The void return with a Callback parameter makes this an asynchronous Retrofit call: the
         * result or failure arrives in the callback.
         */
        @GET(DFUConstants.DFU_DESCRIPTION_FILE_PATH)
        void getFirmwareCheck(Callback<FirmwareCheck> response);

    }

}
