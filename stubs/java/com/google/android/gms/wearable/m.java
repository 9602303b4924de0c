// Stand-in for Google Play services' NodeApi under its shrunk name m (the watch: a plain stand-in that reports one connected node).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.c;

import java.util.Collections;
import java.util.List;

public class m {
    m() {
    }

    // getConnectedNodes
    public PendingResult<a> a(c client) {
        return new PendingResult<>(new a());
    }

    // The connected nodes result: b() the nodes
    public static class a {
        a() {
        }

        public List<Node> b() {
            return Collections.singletonList(new Node("watch"));
        }
    }
}
