package club.cyvenix.mobile.android.objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import club.cyvenix.server.RadioServer;

import static org.junit.Assert.assertEquals;

/** A cached track read as the frames that the player is sent. */
public class CyveNixStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEveryFrameByteThenTheEndOfStream() throws Exception {
        File file = folder.newFile("t.orcsf");
        RadioServer.make(file, "Title", "Artist", 2);
        CyveNixStream stream = new CyveNixStream(file);
        int size = stream.available();
        // A wrapper may fill its buffer from an offset larger than the count it asks for.
        byte[] buffer = new byte[1000];
        int total = stream.read(buffer, 600, 400);
        assertEquals(400, total);
        for (int read; (read = stream.read(buffer, 0, buffer.length)) > 0; )
            total += read;
        assertEquals(size, total);
        assertEquals(-1, stream.read(buffer, 0, buffer.length));
        assertEquals(-1, stream.read());
        stream.close();
    }

    @Test
    public void aFreeFormatDescriptorIsSkippedLikeABadOne() throws Exception {
        File file = folder.newFile("t.orcsf");
        RadioServer.make(file, "T", "A", 2);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // "ORCSFV100", title and artist of one byte each, the duration, then the image size and
        // image, 4 bytes, the frame count and the descriptors.
        int image = 9 + 2 + 2 + 2;
        int first = image + 4 + ByteBuffer.wrap(bytes, image, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() + 4 + 2;
        bytes[first] = 0x00;
        Files.write(file.toPath(), bytes);

        CyveNixStream stream = new CyveNixStream(file);
        byte[] frame = new byte[418];
        // The second frame, padded.
        assertEquals(418, stream.read(frame, 0, frame.length));
        assertEquals((byte) 0xFF, frame[0]);
        stream.close();
    }
}
