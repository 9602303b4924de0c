/*
 * Tests the song request screen. A complete request is confirmed with a toast, closes the screen,
 * is uploaded to a local RadioServer, appears in the server's songrequests.txt and leaves the
 * pending store empty. A blank artist or an empty title is refused with its own toast, keeps the
 * screen open and stores nothing.
 */
package club.cyvenix.mobile.android;

import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import club.cyvenix.mobile.android.database.SongRequestStore;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestSongActivityTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    /**
     * Built in a field initializer, so each test gets a fresh activity, created before any server
     * URL is stored.
     */
    private final RequestSongActivity activity = Robolectric.buildActivity(RequestSongActivity.class).setup().get();

    /**
     * Fills the four fields and taps send. Only artist and title vary between calls; URL and
     * message are fixed.
     */
    private void send(String artist, String title) {
        ((EditText) activity.findViewById(R.id.etArtistName)).setText(artist);
        ((EditText) activity.findViewById(R.id.etTrackName)).setText(title);
        ((EditText) activity.findViewById(R.id.etSongURL)).setText("http://example.org/song");
        ((EditText) activity.findViewById(R.id.etMessage)).setText("for the night shift");
        activity.findViewById(R.id.ibSend).performClick();
    }

    @Test
    public void requestIsSavedSentAndMarkedSent() throws Exception {
        RadioServer server = RadioServer.start(0, library.getRoot());
        AppSettings settings = AppSettings.from(RuntimeEnvironment.getApplication());
        settings.setValue("serverurl", "http://localhost:" + server.getPort() + "/");
        // Registers a device so the app holds a key this server issued before sending.
        settings.setPublicKey(ServerApi.create(activity).registerDevice("m", "p").getPublicKey());
        // The artist has spaces on both sides; the received line must have no space before the tab
        // after "Nina Simone".
        send(" Nina Simone ", "Sinnerman");
        assertEquals(activity.getString(R.string.c_requestsaved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        File received = new File(library.getRoot(), "songrequests.txt");
        // Polls for up to 50 × 100 ms, 5 s in all, until the pending list is empty, meaning the
        // upload finished. The server is stopped only after that.
        for (int i = 0; i < 50 && new SongRequestStore(activity).getPendingRequests().length > 0; i++) Thread.sleep(100);
        server.stop();
        assertEquals(0, new SongRequestStore(activity).getPendingRequests().length);
        String line = Files.readAllLines(received.toPath()).get(0);
        // The server writes the fields tab-separated, in the order artist, title, URL, message.
        assertTrue(line, line.contains("Nina Simone\tSinnerman\thttp://example.org/song\tfor the night shift"));
    }

    @Test
    public void artistAndTitleAreRequired() {
        // An artist of only spaces counts as missing.
        send("   ", "Sinnerman");
        assertEquals(activity.getString(R.string.c_artistnamerequired), ShadowToast.getTextOfLatestToast());
        send("Nina Simone", "");
        assertEquals(activity.getString(R.string.c_titlenamerequired), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt closes the screen or leaves a pending request.
        assertFalse(activity.isFinishing());
        assertEquals(0, new SongRequestStore(activity).getPendingRequests().length);
    }
}
