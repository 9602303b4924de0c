// Stand-in for Google Play services' MessageEvent (the watch side).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
