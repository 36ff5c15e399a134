package com.taldatia.instadownloader.all.videodownloader.View;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser's WebView; VideoEnabledWebChromeClient shows its fullscreen videos.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
