// Stand-in for Google Play services' ResultCallback under its shrunk name h.
package com.google.android.gms.common.api;

public interface h<R> {
    void a(R result);
}
