// Stand-in for Google Mobile Ads' MobileAds (an ad service: a plain stand-in).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
