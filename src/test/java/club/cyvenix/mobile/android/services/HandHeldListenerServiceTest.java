/*
 * Tests the watch-side listener service, which turns a track data item from the phone into either
 * WearMainActivity or, when the app is in the background, a notification. trackInfo builds a data
 * event the way the wearable layer delivers it and passes it to onDataChanged. run advances the
 * main looper and real time together, since the service also works off the main thread. texts
 * flattens a view tree into the strings it shows. MessageApi.sent is a static list of sent message
 * paths, which setUp clears so each test sees only its own.
 */
package club.cyvenix.mobile.android.services;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.WearMainActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandHeldListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HandHeldListenerService service;

    @Before
    public void setUp() {
        MessageApi.sent.clear();
        // A new service is built for each test.
        service = Robolectric.buildService(HandHeldListenerService.class).create().get();
    }

    // What the wearable layer hands the watch when the phone puts a track's data item.
    static void trackInfo(HandHeldListenerService service, String name, Asset art) {
        // The nanoTime suffix gives each item its own path, so repeating a song makes a separate
        // item.
        PutDataMapRequest request = PutDataMapRequest.create("/CyveNixCLUB/Wear/TrackInfo/" + System.nanoTime());
        request.getDataMap().putString("TrackName", name);
        request.getDataMap().putString("ArtistName", "Artist A");
        request.getDataMap().putInt("CurrentRating", 4);
        request.getDataMap().putInt("UserRating", 2);
        request.getDataMap().putAsset("AlbumArt", art);
        PutDataRequest item = request.asPutDataRequest();
        DataEvent event = new DataEvent() {
            public int getType() { return TYPE_CHANGED; }
            public PutDataRequest getDataItem() { return item; }
        };
        // The lambda serves as the iterable that onDataChanged reads, returning an iterator over
        // the single event.
        service.onDataChanged(() -> Collections.singletonList(event).iterator());
    }

    /**
     * Runs for the given wall-clock time in 50 ms steps. Each step idles the main looper 50 ms,
     * then sleeps 50 ms.
     */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    // The texts that a view shows, in order, separated by '|'.
    static String texts(View view) {
        // Depth first: a TextView contributes its text plus "|", and a ViewGroup concatenates its
        // children in index order. Any other view contributes "". For example, a title and an
        // artist view give "Song A|Artist A|".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void trackInfoOpensWearMainActivityShowingTheTrack() throws Exception {
        trackInfo(service, "Song A", null);
        ActivityController<WearMainActivity> watch = Robolectric.buildActivity(WearMainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        run(300);
        // On start the watch asks the phone for its state; the phone answers with its track again,
        // which the running activity takes.
        assertEquals(List.of("/CyveNixCLUB/HandHeld/Update"), MessageApi.sent);
        trackInfo(service, "Song A", null);
        // The second item's intent reaches the running activity through newIntent instead of
        // starting another one.
        watch.newIntent(shadowOf(app).getNextStartedActivity());

        assertEquals("Song A|Artist A|", texts(watch.get().findViewById(R.id.rlMain)));
    }

    @Test
    public void inBackgroundTrackInfoPostsNotificationWithArt() throws Exception {
        // The app's only listed process is given cached importance, so the service treats the app
        // as being in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // The app targets SDK 30, where a wearable extender still carries its background; the
        // host turns that change on for every app.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(List.of(270551184L))));
        // A 20×10 bitmap is compressed to JPEG and sent as the album art. Its width of 20 is
        // checked against the notification background below.
        Bitmap art = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        trackInfo(service, "Song A", Asset.createFromBytes(jpeg.toByteArray()));
        run(300);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Song A", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(20, new Notification.WearableExtender(shown).getBackground().getWidth());
        // In the background, the track posts a notification and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A track without artwork comes with no asset, and still gets its notification.
        trackInfo(service, "Song B", null);
        run(300);
        assertEquals("Song B", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // With the connection to the phone lost, the artwork can't be fetched: the track still gets its notification.
        Field client = HandHeldListenerService.class.getDeclaredField("client");
        client.setAccessible(true);
        ((GoogleApiClient) client.get(service)).disconnect();
        trackInfo(service, "Song C", Asset.createFromBytes(jpeg.toByteArray()));
        run(300);
        assertEquals("Song C", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // Removes the compatibility override set above, so later tests run without it.
        Compatibility.clearOverrides();
    }
}
