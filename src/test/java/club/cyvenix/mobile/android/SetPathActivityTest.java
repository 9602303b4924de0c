/*
 * Under TwoRootsApp, which gives two storage roots, tapping either choice on the storage setup
 * screen stores that root's type and folder, starts MainNewActivity and finishes the setup screen.
 */
package club.cyvenix.mobile.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.StorageRoots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TwoRootsApp.class)
public class SetPathActivityTest {

    @Test
    public void eachChoiceStoresItsRootAndOpensTheMainScreen() {
        int[] ids = {R.id.rlPhoneMemory, R.id.rlExternalMemory};
        // ids[i] is paired with root i from listStorageRoots: the phone memory row with the first
        // root, the external memory row with the second.
        for (int i = 0; i < 2; i++) {
            SetPathActivity activity = Robolectric.buildActivity(SetPathActivity.class).setup().get();
            activity.findViewById(ids[i]).performClick();
            AppSettings settings = AppSettings.from(activity);
            StorageRoots.StorageRoot root = StorageRoots.listStorageRoots(activity.getApplicationContext())[i];
            assertEquals(root.getType(), settings.getRootType());
            // Appending "/" to both paths compares them whether or not one of them ends in a
            // separator.
            assertEquals(root.getPath().getAbsolutePath() + "/", settings.getFolder(0).getPath() + "/");
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainNewActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
