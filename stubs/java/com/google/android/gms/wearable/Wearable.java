// Stand-in for Google Play services' Wearable (the watch side, a plain stand-in): the API and its DataApi, MessageApi and NodeApi.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();
}
