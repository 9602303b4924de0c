// Stand-in for Google Play services' WearableListenerService under its shrunk name p; a(k) is onMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class p extends Service {
    public void a(k messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
