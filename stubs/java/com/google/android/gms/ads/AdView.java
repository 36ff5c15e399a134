// Stand-in for Google Mobile Ads' banner view (an ad service, not served here): an empty view in
// which no ad ever loads. It reports nothing, so the app's listeners are never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad service: nothing loads and nothing is reported.
    }

    public void setAdListener(AdListener listener) {
        // Nothing is ever reported to it.
    }
}
