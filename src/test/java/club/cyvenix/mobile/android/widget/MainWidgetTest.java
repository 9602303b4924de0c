/*
 * Drives the home-screen widget through a whole play and stop cycle on a RadioHost. The widget is
 * created through Robolectric's AppWidgetManager shadow and its play area is clicked. The test
 * checks the loading state, then the playing state with the track's title, artist and art, and
 * finally the stopped state after the stop area is clicked. The widget's view is fetched again
 * with getViewFor after each update before it is read.
 */
package club.cyvenix.mobile.android.widget;

import android.appwidget.AppWidgetManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.RadioHost;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.utils.CacheUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainWidgetTest {

    @Rule
    public TemporaryFolder library = new TemporaryFolder();

    @Test
    public void playAreaStartsRadioThroughServiceShowsSongAndStopAreaStops() throws Exception {
        try (RadioHost host = new RadioHost(library.getRoot())) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
            // Creating the widget gives it its first view, shown as not playing.
            int id = widgets.createWidget(MainWidget.class, R.layout.widget_main);
            View widget = widgets.getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.rlNotPlaying).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.rlPlaying).getVisibility());
            // Runs the queued main-looper work before the binder check below.
            shadowOf(Looper.getMainLooper()).idle();
            // Adding the widget bound the service.
            assertNotNull(CacheUtils.getPlayerService());

            widget.findViewById(R.id.rlNotPlaying).performClick();
            // Runs a single main-looper task instead of idling, so the widget can be checked in
            // its loading state, with the spinner shown and the play icon hidden.
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.pbWidgetLoading).getVisibility());
            assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.ivWidgetPlay).getVisibility());

            // The service's update is applied on its own thread; the art, set last, is the track's own
            // 16-pixel image instead of the logo.
            ImageView art = widgets.getViewFor(id).findViewById(R.id.ivAlbumArt);
            // The condition checks the drawable's type before reading its bitmap, because before
            // the update the art need not be a BitmapDrawable.
            RadioHost.runUntil(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 16);
            widget = widgets.getViewFor(id);
            assertEquals(RadioStates.Playing, host.service.getState());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.rlPlaying).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.rlNotPlaying).getVisibility());
            assertEquals("Night Song", ((TextView) widget.findViewById(R.id.tvTitleName)).getText().toString());
            assertEquals("The Testers", ((TextView) widget.findViewById(R.id.tvArtistName)).getText().toString());

            widget.findViewById(R.id.rlPlaying).performClick();
            // Waits for Stopped and idles the main looper before the view is fetched again.
            host.waitFor(RadioStates.Stopped);
            shadowOf(Looper.getMainLooper()).idle();
            widget = widgets.getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.rlNotPlaying).getVisibility());
            // After the stop, the play icon is back and the spinner is hidden, the reverse of the
            // loading state.
            assertEquals(View.VISIBLE, widget.findViewById(R.id.ivWidgetPlay).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.pbWidgetLoading).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.rlPlaying).getVisibility());
        }
    }
}
