/*
 * Tests what WearSync sends to the watch: the track info item put after playback starts on a whole
 * phone setup, the user rating chosen for it, and the radio state message after the watch
 * connection drops. DataApi.items and MessageApi.sent are static lists that the tests clear and
 * then poll, because the sends arrive some time after the call.
 */
package club.cyvenix.mobile.android.wear;

import android.app.Application;

import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.services.WearListenerServiceTest;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    // The data item that the watch gets for a track whose file rating is 4.
    private DataMap sent(String id) throws InterruptedException {
        DataApi.items.clear();
        // A track info whose file rating is 4 and which has no artwork, as the AlbumArt check in
        // the second test relies on.
        WearSync.sendTrackInfo(app, new CyveNixFileInfo(id, "Song A", "Artist A", (short) 120, null, 5, 4));
        // Polls up to 100 times 50 ms. If no item came, get(0) then fails the test.
        for (int i = 0; i < 100 && DataApi.items.isEmpty(); i++)
            Thread.sleep(50);
        return DataMapItem.fromDataItem(DataApi.items.get(0)).getDataMap();
    }

    @Test
    public void trackChangePutsTheTrackForTheWatch() throws Exception {
        CyveNixPlayerService service = WearListenerServiceTest.startPhone(tmp);
        // Plays through the player service that startPhone bound.
        CacheUtils.getPlayerService().play();
        WearListenerServiceTest.waitFor(service, RadioStates.Playing);
        // startPhone cleared the items, so the first item after this wait is the one sent for this
        // track.
        for (int i = 0; i < 50 && DataApi.items.isEmpty(); i++)
            Thread.sleep(100);

        assertTrue(DataApi.items.get(0).getUri().getPath().startsWith("/CyveNixCLUB/Wear/TrackInfo/"));
        DataMap map = DataMapItem.fromDataItem(DataApi.items.get(0)).getDataMap();
        assertEquals("SongInfo", map.getString("MessageType"));
        assertEquals("Song A", map.getString("TrackName"));
        assertEquals("Artist A", map.getString("ArtistName"));
        // 4 and 2 are the two ratings that startPhone's tracks.txt line gives track "a".
        assertEquals(4, map.getInt("CurrentRating"));
        assertEquals(2, map.getInt("UserRating"));
        // A separately built client reads the asset back the way the watch would.
        GoogleApiClient watch = new GoogleApiClient.Builder(app).build();
        watch.connect();
        InputStream art = Wearable.DataApi.getFdForAsset(watch, map.getAsset("AlbumArt")).await().getInputStream();
        // The first two bytes are 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, art.read() << 8 | art.read());
        // This test stops the service and server itself, because startPhone started them.
        service.stop();
        WearListenerServiceTest.stopServer();
    }

    @Test
    public void userRatingIsTheStoredOneWithTheFilesAsFallback() throws Exception {
        AppSettings settings = AppSettings.from(app);
        // "b" is stored as 0, "c" as 3, and "a" has nothing stored. "a" falls back to the file
        // rating 4, while a stored 0 is used as it stands.
        settings.setTrackRating("b", 0);
        settings.setTrackRating("c", 3);

        assertEquals(4, sent("a").getInt("UserRating"));
        assertEquals(0, sent("b").getInt("UserRating"));
        assertEquals(3, sent("c").getInt("UserRating"));
        // Without artwork the asset is sent as null.
        assertNull(sent("a").getAsset("AlbumArt"));
    }

    @Test
    public void stateSentAfterTheConnectionDropsIsTheNewOne() throws Exception {
        WearSync.sendRadioState(app, RadioStates.Stopped);
        for (int i = 0; i < 100 && !MessageApi.sent.contains("/CyveNixCLUB/Wear/RadioState/Stopped"); i++)
            Thread.sleep(50);
        // The connection to the watch drops; the next state waits for the client to connect again.
        Field client = WearSync.class.getDeclaredField("apiClient");
        // apiClient is a private static field, so reflection is used to reach it and disconnect
        // it.
        client.setAccessible(true);
        ((GoogleApiClient) client.get(null)).disconnect();
        MessageApi.sent.clear();

        // This message goes out only after the client connects again, so the loop below gives it
        // up to 100 times 50 ms.
        WearSync.sendRadioState(app, RadioStates.Playing);
        for (int i = 0; i < 100 && !MessageApi.sent.contains("/CyveNixCLUB/Wear/RadioState/Playing"); i++)
            Thread.sleep(50);
        assertTrue(MessageApi.sent.contains("/CyveNixCLUB/Wear/RadioState/Playing"));
    }
}
