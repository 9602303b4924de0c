// Stand-in for Google Play services' MessageApi (the watch: a plain stand-in); sent keeps the paths of the messages the app sent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {
    public static final List<String> sent = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        sent.add(path);
    }
}
