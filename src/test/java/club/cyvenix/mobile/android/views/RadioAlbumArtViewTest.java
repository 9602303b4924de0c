/*
 * Checks that art loaded from a file ends up as a bitmap exactly the size of the view, whether the
 * art is wider or taller than the view.
 */
package club.cyvenix.mobile.android.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioAlbumArtViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Art of each shape fills the view, cropped to it: wide art in the main screen's wide view, and
    // portrait art in a view proportionally taller still.
    @Test
    public void artFillsTheViewWhateverItsShape() throws Exception {
        // Each case is art width, art height, view width, view height. It puts 400x300 art (4:3)
        // into a 300x200 view (3:2), and 300x400 art (3:4) into a 100x200 view (1:2).
        int[][] cases = {{400, 300, 300, 200}, {300, 400, 100, 200}};
        for (int[] size : cases) {
            File art = folder.newFile("art" + size[0] + "x" + size[1] + ".png");
            ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "png", art);
            RadioAlbumArtView view = new RadioAlbumArtView(RuntimeEnvironment.getApplication());
            // The view gets its size before setAlbumArt is called.
            view.layout(0, 0, size[2], size[3]);
            view.setAlbumArt(art);
            // The drawable is set later. Each round idles the main looper for 100 ms and sleeps 20
            // ms, for up to 100 rounds, until a drawable appears.
            for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // The file name in the message shows which case failed.
            assertNotNull(art.getName(), view.getDrawable());
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(size[2], shown.getWidth());
            assertEquals(size[3], shown.getHeight());
        }
    }
}
