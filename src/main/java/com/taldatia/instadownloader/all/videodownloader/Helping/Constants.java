package com.taldatia.instadownloader.all.videodownloader.Helping;

/**
 * The page the browser is on: WebViewClient sets these when a page starts loading.
 */
public class Constants {
    public static int isURL;
    public static String url;
}
