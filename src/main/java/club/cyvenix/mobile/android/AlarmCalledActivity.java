/*
 * Full-screen wake-up screen shown when the scheduled alarm fires. onCreate clears the stored
 * alarm time, makes the screen visible over the lock screen, and shows a greeting and a running
 * clock. It also starts and binds the player service through CacheUtils so the radio begins in
 * alarm mode. The buttons reach that service through CacheUtils.getPlayerService(): the animation
 * cancels the fade-in and closes, snooze fades the volume out and stays open, and stop halts
 * playback and closes. onDestroy undoes what onCreate acquired: keyguard lock, wake lock, clock
 * thread, the service's restore timer and the binding.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import club.cyvenix.mobile.android.aidl.ServiceCallBack;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.RadioStates;

import java.util.Calendar;
import java.util.Date;

public class AlarmCalledActivity extends Activity {
    private TextView greetingView;
    private TextView alarmTimeView;
    private Thread clockThread = null;
    private ImageButton stopButton;
    private ImageButton snoozeButton;
    private ImageView animationView;
    /**
     * Both locks are set only on releases before KitKat and stay null otherwise, which is why
     * onDestroy checks them before releasing.
     */
    private KeyguardManager.KeyguardLock keyguardLock = null;
    private PowerManager.WakeLock wakeLock = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppSettings.from(getApplicationContext()).updateLatestSuccessDate();
        setContentView(R.layout.activity_alarmcalled);

        // Before KitKat the keyguard and screen are handled with a KeyguardLock and a wake lock
        // held until onDestroy. Later releases use window flags that apply only while this window
        // is shown, so nothing needs releasing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // disable the keyguard
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("CyveNixKeyLock");
            keyguardLock.disableKeyguard();

            // acquire a wake lock that turns the screen on
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after the release in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE, "CyveNixWakeLock");
            wakeLock.acquire();
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alarmcalling);
        animationView = (ImageView)findViewById(R.id.ivAnimation);
        // Tapping the animation cancels the volume fade-in but leaves playback running, then
        // closes the screen; a null service is skipped.
        animationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (CacheUtils.getPlayerService()!=null)
                        CacheUtils.getPlayerService().cancelFadeIn();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        animationView.startAnimation(animation);

        greetingView = (TextView)findViewById(R.id.tvPPMessage);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // Hours 3 to 11 give the morning greeting and 12 to 17 the afternoon one; 18 through 2
        // fall to the night greeting.
        if (hour>=3 && hour <=11) {
            greetingView.setText(R.string.goodmorning);
        } else if (hour>11 && hour <=17) {
            greetingView.setText(R.string.goodafternoon);
        } else {
            greetingView.setText(R.string.goodnight);
        }

        alarmTimeView = (TextView)findViewById(R.id.tvAlarmTime);
        clockThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The start time is read once. Each pass shows it, sleeps one second and then adds
                // one second to the calendar instead of reading the clock again.
                Calendar calendar = Calendar.getInstance();
                boolean isRunning = true;

                while (isRunning) {
                    final Date currentTime = calendar.getTime();

                    // TextViews may only be changed on the UI thread, so the HH:mm text is posted
                    // there. currentTime is a new Date each pass, so every posted runnable keeps
                    // its own value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Calendar shownTime = Calendar.getInstance();

                            shownTime.setTime(currentTime);
                            alarmTimeView.setText(String.format("%02d:%02d", shownTime.get(Calendar.HOUR_OF_DAY), shownTime.get(Calendar.MINUTE)));
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        // An interrupt during sleep, as sent by onDestroy, ends the loop.
                        isRunning = false;
                    }
                    calendar.add(Calendar.SECOND, 1);
                }
            }
        });

        clockThread.start();

        snoozeButton = (ImageButton)findViewById(R.id.ibSnooze);
        // Snooze only fades the volume; unlike stop, it does not close the screen.
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (CacheUtils.getPlayerService()!=null)
                        CacheUtils.getPlayerService().fadeOutVolume();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        stopButton = (ImageButton)findViewById(R.id.ibStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (CacheUtils.getPlayerService()!=null)
                        CacheUtils.getPlayerService().stop();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        // Clearing the stored time marks the alarm as fired, so AlarmActivity treats it as not
        // pending and hides its cancel button.
        AppSettings.from(getApplicationContext()).setAlarmTime(0);

        // After start-and-bind, a callback is registered so that when playback stops, alarm mode is
        // turned on and the player plays.
        CacheUtils.controlPlayerService(getApplicationContext(), CacheUtils.ServiceAction.StartAndBind, new Runnable() {
            @Override
            public void run() {
                try {
                    // onStateChanged is left empty; only the stop event is acted on.
                    CacheUtils.getPlayerService().registerServiceCallBack(new ServiceCallBack.ServiceCallBackStub() {
                        @Override
                        public void onStateChanged(RadioStates oldState, RadioStates newState) {}

                        @Override
                        public void onStopped() {
                            try {
                                CacheUtils.getPlayerService().setAlarmMode(true);
                                CacheUtils.getPlayerService().play();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
        if (wakeLock != null)
            wakeLock.release();
        // The clock ends when its sleep is interrupted.
        clockThread.interrupt();

        // The restore timer is cancelled while the service is still bound, before the unbind
        // below.
        try {
            if (CacheUtils.getPlayerService()!=null)
                CacheUtils.getPlayerService().cancelRestoreTimer();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        CacheUtils.unbindPlayerService(getApplicationContext(), false);
        super.onDestroy();
    }
}
