// Stand-in for Google Play services' DataApi (the watch: a plain stand-in): items keeps what the app put; an asset's bytes as a stream.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    public static final List<PutDataRequest> items = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        items.add(request);
        return new PendingResult<>(new DataItemResult(request));
    }

    public void deleteDataItems(GoogleApiClient client, Uri uri) {
        items.removeIf(item -> item.getUri().equals(uri));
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

    public static class DataItemResult {
        private final PutDataRequest item;

        DataItemResult(PutDataRequest item) {
            this.item = item;
        }

        public Status getStatus() {
            return new Status();
        }

        public PutDataRequest getDataItem() {
            return item;
        }
    }
}
