// Stand-in for Google Play services' Wearable under its shrunk name o: l the API, a the DataApi, c the MessageApi, d the NodeApi.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class o {
    public static final Api l = new Api();
    public static final d a = new d();
    public static final MessageApi c = new MessageApi();
    public static final m d = new m();
}
