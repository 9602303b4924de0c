// Stand-in for Google Play services' NodeApi (the watch: a plain stand-in that reports one connected node).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult());
    }

    public static class GetConnectedNodesResult {
        GetConnectedNodesResult() {
        }

        public List<Node> getNodes() {
            return Collections.singletonList(new Node("watch"));
        }
    }
}
