package club.cyvenix.mobile.android.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioStates;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.h;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.d;
import com.google.android.gms.wearable.m;
import com.google.android.gms.wearable.n;
import com.google.android.gms.wearable.o;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends track info and radio state to a wearable through one shared, lazily built client.
 */
public class WearSync {

    /**
     * Static, so the client is built once with the first caller's context and shared by every
     * later call.
     */
    private static c apiClient = null;

    /**
     * Sends asked for while the client is not connected. Each connect runs them all, in order.
     */
    private static final List<Runnable> pending = new ArrayList<>();

    public static void sendTrackInfo(final Context context, final CyveNixFileInfo fileInfo){
        connectAndRun(context, new Runnable() {
            @Override
            public void run() {
                final AppSettings appSettings = new AppSettings(context);

                n dataMapRequest = n.a(
                        String.format("/CyveNixCLUB/Wear/TrackInfo/%s", String.valueOf(System.currentTimeMillis())));

                dataMapRequest.a().a("MessageType", "SongInfo");
                dataMapRequest.a().a("TrackName", fileInfo.getTitle());
                dataMapRequest.a().a("ArtistName", fileInfo.getArtist());
                dataMapRequest.a().a("CurrentRating", fileInfo.getChart());

                // A stored rating of -1 means no local rating, and a stored 0 forces 0. Otherwise
                // the stored rating wins and the file's rating is the fallback. For example,
                // stored -1 and file 4 send 4, and stored 3 sends 3.
                if ((fileInfo.getRating() == 0 && appSettings.getTrackRating(fileInfo.getId()) == -1) ||
                        appSettings.getTrackRating(fileInfo.getId()) == 0) {
                    dataMapRequest.a().a("UserRating", 0);
                }else{
                    int rating = appSettings.getTrackRating(fileInfo.getId());
                    if (rating == -1) rating = fileInfo.getRating();
                    dataMapRequest.a().a("UserRating", rating);
                }

                Asset asset = null;
                // Without artwork, AlbumArt is written as null rather than left out.
                Bitmap bArt = CacheUtils.decodeScaledBitmap(fileInfo.getArtwork(), CacheUtils.getArtworkSize(context, true));
                if (bArt != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100, so the asset keeps full quality at the wearable artwork
                    // size.
                    bArt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    asset = Asset.a(stream.toByteArray());
                }
                dataMapRequest.a().a("AlbumArt", asset);

                PutDataRequest request = dataMapRequest.b();

                o.a.a(apiClient, request).a(new h<d.a>() {
                    @Override
                    public void a(d.a dataItemResult) {
                        if (!dataItemResult.a().e()) {
                            o.a.a(apiClient, dataItemResult.b().a());
                        }
                    }
                });
            }
        });
    }

    public static void sendRadioState(final Context context, final RadioStates state){
        // The path ends with the enum's name, so renaming a RadioStates constant
        // changes the path the receiver sees.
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
                m.a result = o.d.a(apiClient).a();

                // Only the first entry of the result list gets the message. With an empty list
                // nothing is sent.
                if (result.b().size() > 0){
                    o.c.a(apiClient, result.b().get(0).a(), path, null);
                }
            }
        });
    }

    /**
     * The callback is handed to CacheUtils.submitTask only when the result list is non-empty, both
     * after a connect, with the other sends waiting for it, and when already connected.
     */
    private static void connectAndRun(final Context context, final Runnable callback){
        if (apiClient == null) {
            apiClient = new c.a(context).a(o.l)
                    .a(new c.b() {

                        @Override
                        public void a(int i) {

                        }

                        @Override
                        public void a(Bundle bundle) {
                            o.d.a(apiClient).a(new h<m.a>() {

                                @Override
                                public void a(m.a result) {
                                    synchronized (pending) {
                                        if (result.b().size() > 0){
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
                    .a(new c.c_2() {

                        @Override
                        public void a(ConnectionResult connectionResult) {

                        }
                    })
                    .b();
        }
        // When not connected, the callback waits for the a(Bundle) listener above. Otherwise the
        // check runs immediately.
        if (!apiClient.e()){
            synchronized (pending) {
                pending.add(callback);
            }
            apiClient.c();
        }else{
            o.d.a(apiClient).a(new h<m.a>() {

                @Override
                public void a(m.a result) {
                    if (result.b().size() > 0){
                        CacheUtils.submitTask(callback);
                    }
                }
            });
        }
    }
}
