package club.cyvenix.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import club.cyvenix.mobile.android.services.CyveNixPlayerService;
import club.cyvenix.mobile.android.utils.AppSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher would: permissions granted, the player
 * service created and bound (and started when the app starts it), MainNewActivity launched, each
 * activity it starts started in turn, the one below paused and stopped until it shows again. The
 * system property "serverurl" points the app at a running server replacement; "steps" is a list of
 * "wait SECONDS", "click ID_NAME", "back" and "print", separated by ';' (default "wait 3; print");
 * "network" is wifi, none or (the host's default) mobile data; "freemb" is the disk's free space in MB
 * (default 1024).
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dserverurl=... -Dsteps=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private ActivityController<? extends Activity> current;
    private final java.util.ArrayDeque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();
    private static org.robolectric.android.controller.ServiceController<CyveNixPlayerService> service;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.from(app).setValue("serverurl", System.getProperty("serverurl", "http://localhost:8080/"));
        // The host's network: its own default (mobile data) unless "network" says wifi or none.
        if ("none".equals(System.getProperty("network")))
            network(app, -1);
        else if ("wifi".equals(System.getProperty("network")))
            network(app, ConnectivityManager.TYPE_WIFI);
        // The host's disk, in 4 KB blocks (StatFs reports nothing free unless told).
        int free = Integer.getInteger("freemb", 1024) * 256;
        ShadowStatFs.registerStats("/", Math.max(free, 262144), free, free);
        // The host's MediaPlayer plays nothing: each data source is a ten-minute track ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Android calls onServiceDisconnected only when a bound service's process dies, not on unbinding.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service = startService(app);
        current = Robolectric.buildActivity(MainNewActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        for (String step : System.getProperty("steps", "wait 3; print").split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "wait": run(Double.parseDouble(words[1])); break;
                case "click": find(words[1]).performClick(); run(0.5); break;
                case "back":
                    current.get().onBackPressed();
                    run(0.5);
                    break;
                case "print": print(); break;
            }
        }
    }

    /** Connects the host to a network of the given ConnectivityManager type, or to none when it is negative. */
    static void network(Application app, int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Creates the player service and registers it for binding, as Android does. */
    static org.robolectric.android.controller.ServiceController<CyveNixPlayerService> startService(Application app) {
        org.robolectric.android.controller.ServiceController<CyveNixPlayerService> created = Robolectric.buildService(CyveNixPlayerService.class).create();
        Intent bind = new Intent(app, CyveNixPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CyveNixPlayerService.class), created.get().onBind(bind));
        return created;
    }

    // Runs the main looper for the given time while the app's own threads go on, starting what it starts.
    private void run(double seconds) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent() != null && service != null && CyveNixPlayerService.class.getName().equals(started.getComponent().getClassName()))
                service.withIntent(started).startCommand(0, 1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("[started " + next.getComponent().getShortClassName() + "]");
                // The covered activity is paused, then stopped once the new one shows; a finished one is destroyed.
                ActivityController<? extends Activity> covered = current.pause();
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                if (covered.stop().get().isFinishing()) covered.destroy(); else below.push(covered);
            } else if (current.get().isFinishing() && !below.isEmpty()) {
                // A finished activity goes, and the one below it is restarted and resumed.
                current.pause().stop().destroy();
                current = below.pop().restart().resume();
            }
        }
    }

    private View find(String idName) {
        int id = current.get().getResources().getIdentifier(idName, "id", current.get().getPackageName());
        if (id == 0) id = current.get().getResources().getIdentifier(idName, "id", "android"); // a dialog's buttons
        for (View root : roots()) {
            View view = root == null ? null : root.findViewById(id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + idName);
    }

    private View[] roots() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return new View[]{dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null,
                popup != null && popup.isShowing() ? popup.getContentView() : null,
                current.get().getWindow().getDecorView()};
    }

    private void print() {
        System.out.println("[" + current.get().getClass().getSimpleName() + "]");
        for (View root : roots())
            if (root != null) print(root);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            return "-";
        }
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + (view.getId() == View.NO_ID ? "-" : name(view)) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
