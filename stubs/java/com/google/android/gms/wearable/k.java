// Stand-in for Google Play services' MessageEvent under its shrunk name k; a() is the path.
package com.google.android.gms.wearable;

public interface k {
    String a();
}
