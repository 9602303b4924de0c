// Stand-in for Google Play services' PendingResult (the watch: a plain stand-in whose result is ready at once); a() and a(h) are the shrunk await and setResultCallback.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.h;

public class PendingResult<R> {
    private final R result;

    PendingResult(R result) {
        this.result = result;
    }

    public R a() {
        return result;
    }

    public void a(h<R> callback) {
        callback.a(result);
    }

    public R await() {
        return result;
    }
}
