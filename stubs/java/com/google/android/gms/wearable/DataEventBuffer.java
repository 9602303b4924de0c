// Stand-in for Google Play services' DataEventBuffer (the watch side).
package com.google.android.gms.wearable;

public interface DataEventBuffer extends Iterable<DataEvent> {
}
