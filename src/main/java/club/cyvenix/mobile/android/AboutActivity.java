package club.cyvenix.mobile.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the About row of SettingsActivity. It only shows its layout.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
