/*
 * Shows a title-less screen with two tappable rows for choosing where the app keeps its data. A
 * tap stores the chosen root type in AppSettings, opens MainNewActivity and finishes this screen.
 * On API 21 and later it also colours the status and navigation bars.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import club.cyvenix.mobile.android.utils.AppSettings;

public class SetPathActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; requesting one after content is
        // set throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_setpath);

        // Storage root types: 100 = internal memory, 101 = external memory
        RelativeLayout phoneMemory = (RelativeLayout) findViewById(R.id.rlPhoneMemory);
        phoneMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.from(getApplicationContext()).selectRoot(100);
                Intent intent = new Intent(getApplicationContext(), MainNewActivity.class);
                startActivity(intent);
                // Finishing takes the chooser off the back stack, so Back from MainNewActivity
                // does not return here.
                finish();
            }
        });

        RelativeLayout externalMemory = (RelativeLayout) findViewById(R.id.rlExternalMemory);
        externalMemory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.from(getApplicationContext()).selectRoot(101);
                Intent intent = new Intent(getApplicationContext(), MainNewActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The bar colour setters exist only from API 21. They take effect only while the window
        // draws the bar backgrounds itself and the bars are not translucent, which is why one flag
        // is added and two are cleared first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.parseColor("#000000"));
            window.setNavigationBarColor(Color.parseColor("#1C1C1C"));
        }
    }

}
