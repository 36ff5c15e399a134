// Stand-in for Google Mobile Ads' SDK entry point (an ad service, not served here): there is no
// SDK to start, so initialize does nothing and reports nothing.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
