package club.cyvenix.mobile.android.services;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local stream server that the MediaPlayer reads a cached track from. */
@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {

    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.from(app).ensureRoot();
        AppSettings.from(app).getFolder(0).mkdirs();
        // 10 s at 128 kbit/s: 383 frames
        RadioServer.make(CacheUtils.getTrackFile(app, "track"), "Title", "Artist", 10);
        // A track outside the cache folder, which a name with a path part would reach.
        RadioServer.make(new File(AppSettings.from(app).getFolder(0).getParentFile(), "outside.orcsf"), "Title", "Artist", 10);
        server = new StreamServer(app);
        server.start(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Checks that the body is whole MPEG-1 Layer III frames at 128 kbit/s and counts them. */
    private static int frames(byte[] body) {
        int count = 0;
        for (int at = 0; at < body.length; count++) {
            assertEquals("frame " + count, (byte) 0xFF, body[at]);
            assertEquals((byte) 0xFB, body[at + 1]);
            assertEquals(0x90, body[at + 2] & 0xF0);
            at += (body[at + 2] & 0x02) != 0 ? 418 : 417;
        }
        return count;
    }

    private byte[] get(String fileName, Date start) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getStreamUri(fileName, start).toString()).openConnection();
        connection.setReadTimeout(10000);
        assertEquals(200, connection.getResponseCode());
        assertEquals("audio/mpeg", connection.getContentType());
        return connection.getInputStream().readAllBytes();
    }

    private static Date startedAgo(int seconds) {
        Date now = new Date().convertToIstanbul();
        return new Date(new java.util.Date(now.getValue().getTime() - seconds * 1000L)).markConverted();
    }

    @Test
    public void servesRebuiltFramesFromThePlayPosition() throws Exception {
        // Not started yet: every frame. Four seconds in: the frames of the last six seconds (the
        // play time is sent in whole seconds, so up to one second more is skipped).
        assertEquals(383, frames(get("track", startedAgo(-1))));
        int left = frames(get("track", startedAgo(4)));
        assertTrue(left + " frames", left >= 185 && left <= 231);
        // Already over: nothing.
        assertEquals(0, get("track", startedAgo(11)).length);
    }

    @Test
    public void aFrameWithAnUnusableDescriptorIsLeftOutAndTheReplyEnds() throws Exception {
        File track = CacheUtils.getTrackFile(RuntimeEnvironment.getApplication(), "track");
        byte[] bytes = Files.readAllBytes(track.toPath());
        // The descriptors follow the header, the art (its size at byte 24) and the frame count.
        bytes[34 + ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()] = (byte) 0xF0;
        Files.write(track.toPath(), bytes);
        assertEquals(382, frames(get("track", startedAgo(-1))));
    }

    @Test
    public void refusesUnknownNamesAndOtherMethodsAndWaitsForALateRequest() throws Exception {
        for (String name : new String[]{"missing", "..", ".", "../outside"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getStreamUri(name, startedAgo(0)).toString()).openConnection();
            assertEquals(name, 404, connection.getResponseCode());
        }
        assertTrue(send("PUT", false).startsWith("HTTP/1.1 400 Bad Request"));
        // A player that sends its request a moment after connecting is answered too.
        assertTrue(send("GET", true).startsWith("HTTP/1.1 200 OK"));
    }

    private String send(String method, boolean late) throws Exception {
        String path = server.getStreamUri("track", startedAgo(0)).toString();
        try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
            if (late)
                Thread.sleep(300);
            OutputStream os = socket.getOutputStream();
            os.write((method + " " + path.substring(path.indexOf("/?")) + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
