/*
 * Shows a watch screen that moves between three layouts: loading, stopped and running. Intents
 * that arrive in onNewIntent drive it. The state field records which layout is on screen (1
 * loading, 2 stopped, 3 running) so that repeated updates leave the current views alone. Type 0
 * intents carry a radio state string and pick the running or stopped layout. Type 1 intents carry
 * track details for the pager's adapter. onStart asks for the current radio state, a tap on the
 * stopped screen fades it out and requests playback, and onStop finishes the activity.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import club.cyvenix.mobile.android.objects.CrashHandler;
import club.cyvenix.mobile.android.wear.TrackPagerAdapter;
import club.cyvenix.mobile.android.wear.WearSync;

import com.google.android.gms.wearable.Asset;

public class WearMainActivity extends Activity
{
    /**
     * Null until showRunning first runs, and replaced each time the running layout is entered.
     */
    private TrackPagerAdapter trackPages;
    private GridViewPager pager;

    /**
     * Starts at 1 to match the loading layout set in onCreate.
     */
    private int state = 1;
    /**
     * Set from the pager's window insets when they are applied, and false until then.
     */
    private boolean round = false;

    private void showRunning()
    {
        // The guard stops repeated "Playing" updates from rebuilding the pager and its
        // TrackPagerAdapter.
        if (state != 3)
        {
            state = 3;

            // setContentView replaces the whole view tree, so the pager and adapter found and
            // built below are new objects on each entry to the running state.
            setContentView(R.layout.wear_running);

            pager = (GridViewPager)findViewById(R.id.rlMain);

            pager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    round = insets.isRound();

                    return insets;
                }
            });

            trackPages = new TrackPagerAdapter(getApplicationContext());

            pager.setAdapter(trackPages);
        }
    }

    private void showStopped()
    {
        // A repeated "None" or "Stopped" update keeps the existing stopped view and its click
        // listener.
        if (state != 2)
        {
            state = 2;

            setContentView(R.layout.wear_stopped);

            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.rlMain);

            mainLayout.setOnClickListener(new View.OnClickListener()
            {
                // The flag belongs to this listener, so extra taps during the fade start no second
                // animation and send no second playback request.
                private boolean clicked = false;

                @Override
                public void onClick(View v)
                {
                    if (!clicked)
                    {
                        clicked = true;

                        Animation fadeOut = AnimationUtils.loadAnimation(WearMainActivity.this, R.anim.fade_out);

                        fadeOut.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // The layout changes only after the fade ends, so the fade stays
                                // visible. Resetting state to 1 lets the next "Playing" or
                                // "Stopped" update build its layout again, even a "Stopped" one.
                                setContentView(R.layout.wear_loading);

                                state = 1;

                                WearSync.requestPlayback(getApplicationContext());
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });

                        v.startAnimation(fadeOut);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wear_loading);

        // From here on, uncaught exceptions on any thread that has no handler of its own go to
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        // Id 1 is the track notification posted by the listener service, so opening this screen
        // clears it.
        NotificationManagerCompat.from(getApplicationContext()).cancel(1);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // A missing extra gives -1, which reaches the default branch and is ignored.
            int type = intent.getIntExtra("Type", -1);

            switch (type)
            {
                case 0:
                    final String radioState = intent.getStringExtra("RadioState");

                    // The branches swap layouts and touch views, so they run on the UI thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (radioState.equals("Playing"))
                            {
                                showRunning();
                            }
                            else if (radioState.equals("None") || radioState.equals("Stopped"))
                            {
                                showStopped();
                            }
                        }
                    });
                    break;
                case 1:
                    // Makes sure the pager and its adapter exist before track info is written. If the
                    // screen is already running, the existing ones are reused.
                    showRunning();

                    trackPages.setTrackInfo(intent.getStringExtra("TrackName"), intent.getStringExtra("ArtistName"),
                            intent.getIntExtra("CurrentRating", 0), intent.getIntExtra("UserRating", 0),
                            (Asset)intent.getParcelableExtra("AlbumArt"));

                    // Moves the grid back to row 0, column 0, so a new track is shown from its
                    // first page.
                    pager.setCurrentItem(0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // This runs each time the screen becomes visible; type 0 intents later choose between the
        // stopped and running layouts.
        WearSync.requestRadioState(getApplicationContext());
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Because the activity finishes whenever it stops, the next launch creates a new instance
        // that starts at the loading layout with state 1.
        finish();
    }
}
