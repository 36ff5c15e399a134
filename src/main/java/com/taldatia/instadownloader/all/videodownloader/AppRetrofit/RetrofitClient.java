package com.taldatia.instadownloader.all.videodownloader.AppRetrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The one Retrofit client for the media-info server. Its address is the setting
 * "mediainfo.url" (a system property), by default the server on this machine; callbacks run on
 * the main thread.
 */
public class RetrofitClient {
    private static RetrofitClient instance;
    private final api api;

    private RetrofitClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("mediainfo.url", "http://localhost:8089/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        api = retrofit.create(api.class);
    }

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public api getApi() {
        return api;
    }
}
