/*
 * Builds one Retrofit instance on the first getClient() call and returns that same instance
 * afterwards. Every ApiSet call therefore shares the base URL from Constants, the Gson converter
 * and callbacks delivered on the main looper.
 */
package com.renlevo.school.api;

import android.os.Handler;
import android.os.Looper;

import com.renlevo.school.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Stays null until the first getClient() call builds it.
     */
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Constants.schoolUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit;
    }
}
