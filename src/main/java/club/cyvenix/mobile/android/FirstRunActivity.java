/*
 * Runs a first-start walkthrough. Once the phone-state permission is granted, text steps advance
 * with each tap on Continue; the device is then registered with the server and a storage location
 * is chosen before MainNewActivity opens. The field currentStep drives the flow from setupViews'
 * Continue listener. Steps 1 to 5 swap in texts found by resource name, step 6 registers on a
 * background thread and stores the returned public key through AppSettings, and step 7 shows the
 * storage panel. onStart either sets up the views at once or leaves that to
 * onRequestPermissionsResult.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.utils.MessageDialog;
import club.cyvenix.mobile.android.utils.StorageRoots;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.responses.PublicKeyResponse;

import java.lang.reflect.Field;

public class FirstRunActivity extends Activity {

    /**
     * Current walkthrough step, 1 to 7. It lives on the activity rather than in setupViews, so a
     * repeated setup from onStart resumes at the same step.
     */
    private int currentStep = 1;



    private void setupViews() {

        //sets fonts for text views
        TextView textViewApplication = (TextView) findViewById(R.id.tvFirstRun1);
        textViewApplication.setTypeface(Typeface.createFromAsset(getAssets(), "DroidSerif_Bold.ttf"));

        TextView textViewWelcome = (TextView) findViewById(R.id.tvFirstRun2);
        textViewWelcome.setTypeface(Typeface.createFromAsset(getAssets(), "DroidSerif_Regular.ttf"));

        // onStart runs this again when the user returns; past step 1 its texts stay as they are.
        final TextView textH1 = (TextView) findViewById(R.id.tvFirstRun3);
        if (currentStep == 1)
            textH1.setText(getString(R.string.firstrun_h1));

        final TextView textC1 = (TextView) findViewById(R.id.tvFirstRun4);
        if (currentStep == 1)
            textC1.setText(getString(R.string.firstrun_c1));

        final TextView tvTerms = (TextView) findViewById(R.id.tvFirstRunTerms);

        final TextView tvQuit = (TextView) findViewById(R.id.tvFirstRunQuit);
        final TextView tvContinue = (TextView) findViewById(R.id.tvFirstRunContinue);

        // Each Animation object is created once per setup and reused across steps; the listeners
        // set on them further down are replaced on every Continue click.
        final Animation fadeOutAnimationH1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_repeat);
        final Animation fadeOutAnimationC1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_repeat);
        final Animation slideDownInAnimationTerms = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in);
        final Animation slideRightContinueAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right);

        final ProgressBar pbRegistration = (ProgressBar)findViewById(R.id.pbRegistration);

        tvQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvContinue.setOnClickListener(new View.OnClickListener() {
            // Ignores taps while a step transition runs. It is cleared when the body text's fade
            // ends, and at step 6 right away, so the programmatic click after registration is not
            // ignored. After step 7 it stays set, so further taps do nothing.
            private boolean busy = false;
            @Override
            public void onClick(final View v) {
                if (busy) return;

                busy = true;

                // Step 6: Quit is disabled and Continue is swapped for a progress bar while
                // registration runs on a background thread.
                if (currentStep == 6){
                    busy = false;
                    tvQuit.setEnabled(false);
                    tvContinue.setVisibility(View.GONE);
                    pbRegistration.setVisibility(View.VISIBLE);

                    Thread threadRegisterDevice = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ServerApi serverApi = ServerApi.create(getApplicationContext());
                            // Manufacturer and product come from Build. The network call is made
                            // on this background thread, and its result is handed back to the UI
                            // thread below.
                            final PublicKeyResponse publicKeyResponse = serverApi.registerDevice(Build.MANUFACTURER, Build.PRODUCT);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // On failure the UI returns to its step-6 state so Continue
                                    // can be tapped again, and the error is shown using the code
                                    // that ErrorTypes maps it to.
                                    if (publicKeyResponse.isFailed()) {
                                        tvQuit.setEnabled(true);
                                        tvContinue.setVisibility(View.VISIBLE);
                                        pbRegistration.setVisibility(View.GONE);
                                        MessageDialog.showMessageRes(FirstRunActivity.this, club.cyvenix.mobile.android.R.string.c_error, ErrorTypes.getCode(publicKeyResponse.getError()), null);
                                    } else {
                                        AppSettings appSettings = new AppSettings(getApplicationContext());

                                        appSettings.setPublicKey(publicKeyResponse.getPublicKey());


                                        // If only one storage is present then use it without showing the storage selection
                                        if (StorageRoots.listStorageRoots(getApplicationContext()).length == 1) {
                                            // With a single storage root the storage step is
                                            // skipped; 100 is the same value the phone-memory
                                            // panel passes.
                                            appSettings.selectRoot(100);
                                            Intent mainActivityIntent = new Intent(getApplicationContext(), MainNewActivity.class);

                                            startActivity(mainActivityIntent);

                                            finish();
                                        } else {
                                            // Emulates click on the continue button from the state 6 to state 7
                                            currentStep++;
                                            // currentStep is now 7 and busy was cleared at the
                                            // start of step 6, so this synthetic click runs the
                                            // step-7 branch that shows the storage choice.
                                            v.performClick();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    threadRegisterDevice.start();
                } else if (currentStep == 7) {

                    // Step 7: the message text fades out and the action buttons slide away, each
                    // set to GONE when its animation ends so it stays hidden afterwards. The
                    // storage panel then slides in using the animation also used for the terms
                    // text.
                    Animation fadeOutMessageAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_650);
                    final RelativeLayout rlText = (RelativeLayout)findViewById(R.id.rlText);
                    fadeOutMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rlText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    rlText.startAnimation(fadeOutMessageAnimation);

                    final Animation slideOutActionButtonsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out);
                    final RelativeLayout rlActionButtons =(RelativeLayout)findViewById(R.id.rlActionButtons);
                    slideOutActionButtonsAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rlActionButtons.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    rlActionButtons.startAnimation(slideOutActionButtonsAnimation);

                    final RelativeLayout rlStorage = (RelativeLayout)findViewById(R.id.rlStorage);
                    rlStorage.setVisibility(View.VISIBLE);
                    rlStorage.startAnimation(slideDownInAnimationTerms);

                    RelativeLayout rlInternalStorage = (RelativeLayout)findViewById(R.id.rlPhoneMemory);
                    rlInternalStorage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Phone memory passes 100 to selectRoot and external memory passes
                            // 101; either choice opens MainNewActivity and closes this screen.
                            AppSettings.from(getApplicationContext()).selectRoot(100);

                            Intent mainActivity = new Intent(getApplicationContext(), MainNewActivity.class);

                            startActivity(mainActivity);
                            finish();
                        }
                    });

                    RelativeLayout rlExternalStorage = (RelativeLayout) findViewById(R.id.rlExternalMemory);
                    rlExternalStorage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppSettings.from(getApplicationContext()).selectRoot(101);

                            Intent mainActivity = new Intent(getApplicationContext(), MainNewActivity.class);

                            startActivity(mainActivity);

                            finish();
                        }
                    });

                } else {
                    // Steps 1 to 5 advance here, and the new step number picks the resource names.
                    // For example, going from step 2 to 3 loads firstrun_h3, firstrun_c3 and
                    // firstrun_continue3.
                    currentStep++;

                    try {
                        // texts of the next step are looked up by resource name
                        final Field field_h = R.string.class.getField(String.format("firstrun_h%d", currentStep));
                        final Field field_c = R.string.class.getField(String.format("firstrun_c%d", currentStep));
                        final Field field_continue = R.string.class.getField(String.format("firstrun_continue%d", currentStep));

                        fadeOutAnimationH1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The heading is swapped after a delay from the fade's start
                                // rather than at once. getInt(null) reads the static resource id
                                // held by the field.
                                textH1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            textH1.setText(getString(field_h.getInt(null)));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 650);

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        fadeOutAnimationC1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                textC1.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            textC1.setText(getString(field_c.getInt(null)));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 650);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Only the body text's fade re-enables Continue, since of the
                                // three transition animations it starts last, 100 ms after the
                                // others.
                                busy = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        slideRightContinueAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                tvContinue.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tvContinue.setText(getString(field_continue.getInt(null)));
                                        } catch (Exception ex) {ex.printStackTrace();}
                                    }
                                }, 500);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                tvContinue.clearAnimation();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        textH1.startAnimation(fadeOutAnimationH1);
                        // The body text fades 100 ms after the heading, giving a staggered
                        // transition.
                        textC1.postDelayed(new Runnable() {
                            public void run() {
                                textC1.startAnimation(fadeOutAnimationC1);
                            }
                        }, 100);

                        tvContinue.startAnimation(slideRightContinueAnimation);

                        // On entering step 6, the terms text slides in, so it is shown before the
                        // registration tap.
                        if (currentStep == 6) {
                            tvTerms.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tvTerms.setVisibility(View.VISIBLE);
                                    tvTerms.startAnimation(slideDownInAnimationTerms);
                                }
                            }, 200);
                        }

                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_firstrun);
    }

    /**
     * Only request code 10001 is handled. A result counts as granted only if it has at least one
     * entry and every entry is PERMISSION_GRANTED. An empty array, as returned when the request is
     * interrupted, leads to the error dialog, whose button closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10001:
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (grantResults.length > 0 && granted) {
                    setupViews();
                } else
                    MessageDialog.showMessageRes(this, R.string.c_error, R.string.permissionrequired, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                break;
        }
    }


    @Override
    protected void onStart() {

        // When requestPermissions returns true the views are set up now; otherwise setup is left
        // to onRequestPermissionsResult. Since onStart runs on every return to the activity,
        // setupViews can run several times, rebinding all listeners each time.
        if (CacheUtils.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}))
            setupViews();
        super.onStart();
    }
}
