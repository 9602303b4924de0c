// Stand-in for Google Play services' DataApi (the watch side, a plain stand-in): an asset's bytes as a stream.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataApi {
    DataApi() {
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        // A client that is not connected gets a failed result, which has no stream.
        return new PendingResult<>(new GetFdForAssetResult(client != null && client.isConnected() ? asset : null));
    }

    public static class GetFdForAssetResult {
        private final Asset asset;

        GetFdForAssetResult(Asset asset) {
            this.asset = asset;
        }

        public InputStream getInputStream() {
            return asset == null ? null : new ByteArrayInputStream(asset.data);
        }
    }
}
