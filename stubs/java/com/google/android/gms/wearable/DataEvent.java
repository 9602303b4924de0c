// Stand-in for Google Play services' DataEvent (the watch side); the data item is a PutDataRequest in this stand-in.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;

    int getType();

    PutDataRequest getDataItem();
}
