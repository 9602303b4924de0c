// Stand-in for Google Play services' Status (the watch: a plain stand-in); e() is the shrunk isSuccess.
package com.google.android.gms.wearable;

public class Status {
    Status() {
    }

    public boolean e() {
        return true;
    }
}
