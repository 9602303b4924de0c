// Stand-in for Google Play services' Status (the watch: a plain stand-in that always succeeds).
package com.google.android.gms.common.api;

public class Status {
    public Status() {
    }

    public boolean isSuccess() {
        return true;
    }
}
