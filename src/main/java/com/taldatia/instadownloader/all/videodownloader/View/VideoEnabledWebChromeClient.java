/*
 * When a page asks for fullscreen, onShowCustomView hides the activity's normal view, adds the
 * page's video view filling videoLayout, shows it and tells the callback. onHideCustomView
 * reverses those steps and tells WebView the view is gone. The video view and its WebView callback
 * are kept between the two calls. onProgressChanged keeps the bar in step with page loading.
 */
package com.taldatia.instadownloader.all.videodownloader.View;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows a page's fullscreen video in videoLayout while the page's own layout hides, and back, and
 * lets the progress bar follow the page's loading.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final ProgressBar progressBar;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    private View videoView;
    private CustomViewCallback videoViewCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
                                       VideoEnabledWebView webView, ProgressBar progressBar) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.progressBar = progressBar;
    }

    /**
     * Can be set at any time. While it is null, toggles are simply not reported.
     */
    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // Returns early when no video is showing, so a hide without a show, or a second hide, does
        // nothing.
        if (videoView == null) return;
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        videoView = null;
        activityNonVideoView.setVisibility(View.VISIBLE);
        // WebView must be told the view was hidden. The callback is then cleared so the next show
        // stores its own.
        videoViewCallback.onCustomViewHidden();
        videoViewCallback = null;
        if (toggledFullscreenCallback != null) toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
        // At 40 the bar shows 40. At 100 it hides until a later load reports less.
        progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }
}
