package club.cyvenix.mobile.android;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The host as a phone with a memory card: two external files dirs, the first on the primary volume
 * (Robolectric alone reports one). Tests that need the storage choice run with this application.
 */
public class TwoRootsApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String primary = super.getExternalFilesDirs(null)[0].getAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(new File(primary.substring(0, primary.indexOf("Android"))).toPath());
    }

    @Override
    public File[] getExternalFilesDirs(String type) {
        File primary = super.getExternalFilesDirs(type)[0];
        File card = new File(primary.getParentFile().getParentFile().getParentFile().getParentFile(), "sdcard1/Android/data/" + getPackageName() + "/files");
        card.mkdirs();
        return new File[]{primary, card};
    }
}
