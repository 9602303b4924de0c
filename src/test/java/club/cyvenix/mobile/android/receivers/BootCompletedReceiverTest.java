/*
 * Checks that a boot-completed broadcast starts the player service only once a public key is
 * stored in the app settings, first with no key and then with one. The main looper is idled after
 * each broadcast so the receiver has run before the started services are read.
 */
package club.cyvenix.mobile.android.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsThePlayerServiceOnlyWithAStoredKey() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no key stored, the broadcast starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        AppSettings.from(app).setPublicKey("bootkey");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the key is set, the same broadcast starts CyveNixPlayerService, matched by its
        // component class name.
        assertEquals(CyveNixPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
