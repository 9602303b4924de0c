/*
 * Checks that one ConfigDatabase object holds up when two threads use it together and that removal
 * by prefix matches its prefix literally.
 */
package club.cyvenix.mobile.android.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConfigDatabaseTest {

    // The service's threads share one settings object: a write on one must not close another's read.
    @Test
    public void oneInstanceReadsWhileAnotherThreadWrites() throws Exception {
        ConfigDatabase settings = new ConfigDatabase(RuntimeEnvironment.getApplication());
        settings.putString("serverurl", "http://localhost:1/");
        Thread writer = new Thread(() -> {
            // 300 writes of new keys keep the writer busy while the main thread reads.
            for (int i = 0; i < 300; i++) settings.putLong("DJMessageLast_" + i, i);
        });
        writer.start();
        int wrong = 0;
        // Reads run only while the writer is alive, and any read that does not return the stored
        // URL counts as wrong.
        while (writer.isAlive())
            if (!"http://localhost:1/".equals(settings.getString("serverurl", ""))) wrong++;
        assertEquals(0, wrong);
    }

    // An underscore in a prefix is a plain character.
    @Test
    public void removingByPrefixKeepsKeysThatDoNotStartWithIt() {
        ConfigDatabase settings = new ConfigDatabase(RuntimeEnvironment.getApplication());
        settings.putLong("my_key1", 1);
        settings.putLong("myxkey2", 2);
        // "myxkey2" differs from the prefix only where the prefix has its underscore, so a match
        // that let "_" stand for any character would remove it too.
        settings.removeWithPrefix("my_key");
        assertEquals(-1, settings.getLong("my_key1", -1));
        assertEquals(2, settings.getLong("myxkey2", -1));
    }
}
