// Stand-in for Google Play services' DataApi under its shrunk name d (the watch: a plain stand-in); items keeps what the app put.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.c;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class d {
    public static final List<PutDataRequest> items = new CopyOnWriteArrayList<>();

    d() {
    }

    // putDataItem
    public PendingResult<a> a(c client, PutDataRequest request) {
        items.add(request);
        return new PendingResult<>(new a(request));
    }

    // deleteDataItems
    public void a(c client, Uri uri) {
        items.removeIf(item -> item.getUri().equals(uri));
    }

    // The data item result: a() its status, b() the item
    public static class a {
        private final PutDataRequest item;

        a(PutDataRequest item) {
            this.item = item;
        }

        public Status a() {
            return new Status();
        }

        public PutDataRequest b() {
            return item;
        }
    }
}
