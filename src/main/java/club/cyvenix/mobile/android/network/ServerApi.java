package club.cyvenix.mobile.android.network;

import android.content.Context;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.database.SongRequestStore;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.objects.listeners.CacheListener;
import club.cyvenix.mobile.android.responses.CommentResponse;
import club.cyvenix.mobile.android.responses.DoneResponse;
import club.cyvenix.mobile.android.responses.PlaylistResponse;
import club.cyvenix.mobile.android.responses.PublicKeyResponse;
import club.cyvenix.mobile.android.responses.StreamUrlResponse;
import club.cyvenix.mobile.android.responses.StringListResponse;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's client of the radio server. The base URL is the "serverurl" setting, or the
 * server_url string when it is not set. Every request carries the stored public key.
 */
public class ServerApi {

    private Context context;
    private AppSettings settings;

    public static ServerApi create(Context context) {
        return new ServerApi(context);
    }

    public ServerApi(Context context) {
        this.context = context;
        this.settings = new AppSettings(context);
    }

    /**
     * Sends the key and the name/value pairs as a query (GET) or a form (POST) and returns the
     * reply's body; an error reply's body is returned too, so the Response class reads its Message.
     */
    private InputStream send(boolean post, String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder("key=").append(URLEncoder.encode(this.settings.getPublicKey(), "UTF-8"));
        for (int i = 0; i < pairs.length; i += 2) {
            // A null value (song url, message, device id) is sent as empty.
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
        }

        String serverUrl = this.settings.getValue("serverurl", String.class);
        if (serverUrl.isEmpty()) {
            serverUrl = this.context.getString(R.string.server_url);
        }

        HttpURLConnection connection;
        if (post) {
            connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(form.toString().getBytes("UTF-8"));
            os.close();
        } else {
            connection = (HttpURLConnection) new URL(serverUrl + path + "?" + form).openConnection();
        }

        return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
    }

    public PublicKeyResponse registerDevice(String manufacturer, String product) {
        PublicKeyResponse response;
        try {
            response = new PublicKeyResponse(this.send(true, "device/register", "manufacturer", manufacturer, "product", product, "device", CacheUtils.getDeviceIdentifier(this.context)));
        } catch (Exception ex) {
            response = new PublicKeyResponse("");
            response.setError(ErrorTypes.ConnectionError);
        }
        return response;
    }

    /**
     * Returns today's (Istanbul) BroadcastDatabase, or the ErrorTypes value that stopped it. An
     * already imported day is answered without asking the server unless updatePlaylist is set.
     */
    public Object fetchBroadcast(boolean updatePlaylist) {
        BroadcastDatabase database = new BroadcastDatabase(this.context, null, false);
        if (database.isImported() && !updatePlaylist) {
            return database;
        }

        if (!CacheUtils.isNetworkAvailable(this.context)) {
            return ErrorTypes.ConnectionError;
        }
        if (CacheUtils.isMobileDataConnected(this.context) && !this.settings.isUseWifiAndMobile()) {
            return ErrorTypes.MobileNetwork;
        }

        PlaylistResponse response;
        try {
            response = new PlaylistResponse(this.send(false, "broadcast", "day", String.valueOf(database.getDate().toNumber(true))));
        } catch (Exception ex) {
            return ErrorTypes.ConnectionError;
        }

        TrackInfo[] tracks = response.getTracks();
        if (response.isFailed() || tracks.length == 0) {
            return ErrorTypes.NoBroadcast;
        }

        // An imported day is replaced, not doubled.
        database.deleteForDate();
        if (!database.saveBroadcasts(tracks)) {
            return ErrorTypes.StorageError;
        }
        return database;
    }

    /**
     * Asks for the track's URL and writes the file through CacheUtils.writeTrackFile, which reports
     * the progress to the listener. False when any step fails.
     */
    public boolean downloadContent(String fileId, boolean pinned, CacheListener listener) {
        try {
            StreamUrlResponse response = new StreamUrlResponse(this.send(false, "track/url", "id", fileId, "pinned", pinned ? "1" : "0"));
            if (response.isFailed()) {
                return false;
            }
            InputStream is = new URL(response.getUrl()).openStream();
            try {
                return CacheUtils.writeTrackFile(this.context, fileId, is, listener) != null;
            } finally {
                // writeTrackFile leaves the stream open, also when the listener stops it.
                is.close();
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public CommentResponse fetchDjComment(String id) {
        CommentResponse response;
        try {
            response = new CommentResponse(this.send(false, "track/comment", "id", id));
        } catch (Exception ex) {
            response = new CommentResponse("");
            response.setError(ErrorTypes.ConnectionError);
        }
        return response;
    }

    public StringListResponse fetchTrash() {
        StringListResponse response;
        try {
            response = new StringListResponse(this.send(false, "trash"));
        } catch (Exception ex) {
            response = new StringListResponse("");
            response.setError(ErrorTypes.ConnectionError);
        }
        return response;
    }

    public StreamUrlResponse shareTrack(String id) {
        StreamUrlResponse response;
        try {
            response = new StreamUrlResponse(this.send(false, "track/share", "id", id));
        } catch (Exception ex) {
            response = new StreamUrlResponse("");
            response.setError(ErrorTypes.ConnectionError);
        }
        return response;
    }

    /**
     * Sends every pending song request; each one the server accepts is marked sent, the others
     * stay pending for the next call.
     */
    public void sendSongRequests() {
        SongRequestStore store = new SongRequestStore(this.context);
        Map<String, Object>[] requests = store.getPendingRequests();
        if (requests == null) {
            return;
        }

        for (Map<String, Object> request : requests) {
            try {
                DoneResponse response = new DoneResponse(this.send(true, "songrequest",
                        "requestid", (String) request.get("requestid"),
                        "artistname", (String) request.get("artistname"),
                        "titlename", (String) request.get("titlename"),
                        "songurl", (String) request.get("songurl"),
                        "message", (String) request.get("message"),
                        "datetime", String.valueOf(request.get("datetime"))));
                if (response.isDone()) {
                    store.markSent((String) request.get("requestid"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public DoneResponse sendPayment(String payload, String orderId, String productId, long purchaseTime, String token) {
        DoneResponse response;
        try {
            response = new DoneResponse(this.send(true, "payment", "payload", payload, "orderid", orderId, "productid", productId, "purchasetime", String.valueOf(purchaseTime), "token", token));
        } catch (Exception ex) {
            response = new DoneResponse("");
            response.setError(ErrorTypes.ConnectionError);
        }
        return response;
    }
}
