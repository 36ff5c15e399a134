/*
 * Declares a Retrofit GET request to the "json" path, sending a URL as the url query parameter and
 * reading the response as a String.
 */
package com.taldatia.instadownloader.all.videodownloader.AppRetrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface api {
    @GET("json")
    Call<String> getVideos(@Query("url") String url);

}
