// Stand-in for Google Play services' DataMapItem (the watch side): the map of a data item.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap map;

    private DataMapItem(DataMap map) {
        this.map = map;
    }

    public static DataMapItem fromDataItem(PutDataRequest item) {
        return new DataMapItem(item.map);
    }

    public DataMap getDataMap() {
        return map;
    }
}
