package club.cyvenix.mobile.android;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainNewActivityTest {

    @Test
    public void launchWithoutKeyShowsFirstRunOverlayThenOpensFirstRun() {
        MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        TextView message = activity.findViewById(R.id.tvUpdaterMessage);
        assertEquals(activity.getString(R.string.preparingforfirstrun), message.getText().toString());
        assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
