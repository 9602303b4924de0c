// Stand-in for Google Play services' PutDataMapRequest under its shrunk name n.
package com.google.android.gms.wearable;

public class n {
    private final String path;
    private final DataMap map = new DataMap();

    private n(String path) {
        this.path = path;
    }

    public static n a(String path) {
        return new n(path);
    }

    public DataMap a() {
        return map;
    }

    public PutDataRequest b() {
        return new PutDataRequest(path, map);
    }
}
