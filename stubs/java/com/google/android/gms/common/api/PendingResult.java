// Stand-in for Google Play services' PendingResult (the watch: a plain stand-in whose result is ready at once).
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }

    public R await() {
        return result;
    }
}
