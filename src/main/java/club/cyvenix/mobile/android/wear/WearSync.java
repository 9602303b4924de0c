/*
 * Exchanges track info, radio state, and start/stop or refresh requests with paired Wear devices
 * through one static GoogleApiClient, built with the context of the first call. Every send is a
 * Runnable handed to connectAndRun. While the client is not connected, the Runnable is queued and
 * a connect is started; otherwise it is submitted once a node check finds a device. After a
 * connect, the queue is cleared whether or not any node answered, so sends queued while no device
 * is reachable are dropped.
 */
package club.cyvenix.mobile.android.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioStates;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WearSync {

    /**
     * Created once, on first use, and shared by every call in the process.
     */
    private static GoogleApiClient apiClient = null;

    /**
     * Sends asked for while the client is not connected. Each connect runs them all, in order.
     */
    private static final List<Runnable> pending = new ArrayList<>();

    public static void sendTrackInfo(final Context context, final CyveNixFileInfo fileInfo){
        connectAndRun(context, new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = new AppSettings(context);

                // The path ends in the current millis, so each send creates a new data item rather
                // than updating one.
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create(
                        String.format("/CyveNixCLUB/Wear/TrackInfo/%s", String.valueOf(System.currentTimeMillis())));

                dataMapRequest.getDataMap().putString("MessageType", "SongInfo");
                dataMapRequest.getDataMap().putString("TrackName", fileInfo.getTitle());
                dataMapRequest.getDataMap().putString("ArtistName", fileInfo.getArtist());
                dataMapRequest.getDataMap().putInt("CurrentRating", fileInfo.getChart());

                // The rating stored in AppSettings wins unless it is -1, in which case the file's
                // own rating is used. For example, stored 3 sends 3, stored 0 sends 0, and stored
                // -1 with file rating 4 sends 4.
                if ((fileInfo.getRating() == 0 && appSettings.getTrackRating(fileInfo.getId()) == -1) ||
                        appSettings.getTrackRating(fileInfo.getId()) == 0) {
                    dataMapRequest.getDataMap().putInt("UserRating", 0);
                }else{
                    int rating = appSettings.getTrackRating(fileInfo.getId());
                    if (rating == -1) rating = fileInfo.getRating();
                    dataMapRequest.getDataMap().putInt("UserRating", rating);
                }

                Asset asset = null;
                // The artwork is decoded at the Wear size and sent as a JPEG at quality 100. If
                // decoding yields null, a null asset is put under AlbumArt.
                Bitmap bArt = CacheUtils.decodeScaledBitmap(fileInfo.getArtwork(), CacheUtils.getArtworkSize(context, true));
                if (bArt != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bArt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    asset = Asset.createFromBytes(stream.toByteArray());
                }
                dataMapRequest.getDataMap().putAsset("AlbumArt", asset);

                PutDataRequest request = dataMapRequest.asPutDataRequest();

                Wearable.DataApi.putDataItem(apiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // A failed put deletes the item at the URI that the result reports.
                        if (!dataItemResult.getStatus().isSuccess()) {
                            Wearable.DataApi.deleteDataItems(apiClient, dataItemResult.getDataItem().getUri());
                        }
                    }
                });
            }
        });
    }

    public static void sendRadioState(final Context context, final RadioStates state){
        // The state's name is the last path segment, and the message carries no payload.
        sendToFirstNode(context, String.format("/CyveNixCLUB/Wear/RadioState/%s", state.toString()));
    }

    /**
     * Asks the phone to start or stop the radio.
     */
    public static void requestPlayback(final Context context){
        sendToFirstNode(context, "/CyveNixCLUB/HandHeld/StartStop");
    }

    /**
     * Asks the phone to send its current track again, or its radio state when nothing plays.
     */
    public static void requestRadioState(final Context context){
        sendToFirstNode(context, "/CyveNixCLUB/HandHeld/Update");
    }

    private static void sendToFirstNode(final Context context, final String path){
        connectAndRun(context, new Runnable() {
            @Override
            public void run() {
                // await blocks the thread running this Runnable until the node list returns. Only
                // the first listed node receives the message; with no nodes, nothing is sent.
                NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(apiClient).await();

                if (result.getNodes().size() > 0){
                    Wearable.MessageApi.sendMessage(apiClient, result.getNodes().get(0).getId(), path, null);
                }
            }
        });
    }

    /**
     * The callback is handed to CacheUtils.submitTask only when the result list is non-empty, both
     * after a connect, with the other sends waiting for it, and when already connected.
     */
    private static void connectAndRun(final Context context, final Runnable callback){
        // The suspended and failed listeners do nothing, so the queue is drained only in the
        // node-list callback after a successful connect.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                        @Override
                        public void onConnectionSuspended(int cause) {

                        }

                        @Override
                        public void onConnected(Bundle bundle) {
                            Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                                @Override
                                public void onResult(NodeApi.GetConnectedNodesResult result) {
                                    // Uses the same lock as the add in the not-connected branch,
                                    // so the loop and the clear never interleave with a new add.
                                    synchronized (pending) {
                                        if (result.getNodes().size() > 0){
                                            for (Runnable waiting : pending) {
                                                CacheUtils.submitTask(waiting);
                                            }
                                        }
                                        pending.clear();
                                    }
                                }
                            });
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();
        }
        // When not connected, the callback waits for the onConnected listener above. Otherwise the
        // check runs immediately.
        if (!apiClient.isConnected()){
            synchronized (pending) {
                pending.add(callback);
            }
            apiClient.connect();
        }else{
            Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

                @Override
                public void onResult(NodeApi.GetConnectedNodesResult result) {
                    if (result.getNodes().size() > 0){
                        CacheUtils.submitTask(callback);
                    }
                }
            });
        }
    }
}
