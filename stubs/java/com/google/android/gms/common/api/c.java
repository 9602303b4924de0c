// Stand-in for Google Play services' GoogleApiClient under its shrunk name c (the watch: a plain stand-in that always connects).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class c {
    private final Context context;
    private final List<b> callbacks;
    private boolean connected = false;

    private c(Context context, List<b> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context a() {
        return context;
    }

    public void c() {
        connected = true;
        for (b callback : callbacks)
            callback.a((Bundle) null);
    }

    public void d() {
        connected = false;
    }

    public boolean e() {
        return connected;
    }

    // The builder
    public static class a {
        private final Context context;
        private final List<b> callbacks = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        public a a(Api api) {
            return this;
        }

        public a a(b callback) {
            callbacks.add(callback);
            return this;
        }

        public a a(c_2 listener) {
            return this;
        }

        public c b() {
            return new c(context, callbacks);
        }
    }

    // Connection callbacks: a(int) suspended, a(Bundle) connected
    public interface b {
        void a(int cause);

        void a(Bundle connectionHint);
    }

    // Connection failed listener
    public interface c_2 {
        void a(ConnectionResult result);
    }
}
