// Stand-in for Google Play services' PutDataRequest; in this stand-in it is also the data item that is stored and read back.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    private final Uri uri;
    final DataMap map;

    PutDataRequest(String path, DataMap map) {
        this.uri = new Uri.Builder().scheme("wear").path(path).build();
        this.map = map;
    }

    public Uri getUri() {
        return uri;
    }
}
