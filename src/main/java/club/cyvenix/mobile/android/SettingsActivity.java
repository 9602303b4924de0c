/*
 * Settings screen whose rows are looked up once in onCreate and bound in every onResume. Each
 * toggle row paints its checkbox drawable from the stored preference, and on a tap it inverts that
 * preference and repaints. The storage row appears only when more than one storage root exists.
 * Confirming a switch stops the player, covers the window with a progress popup and moves the
 * cache through CacheUtils.swapCacheDirectory, with each callback's UI work posted to the UI
 * thread. The switchingStorage flag is shared between that flow and onBackPressed. The clear-cache
 * row deletes cached data on a CacheUtils task while a blocking progress dialog is shown.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.ChoiceDialog;
import club.cyvenix.mobile.android.utils.MessageDialog;
import club.cyvenix.mobile.android.utils.StorageRoots;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.listeners.ProgressListener;

public class SettingsActivity extends Activity {

        /**
         * Created in onCreate and read or written by every row listener; onResume depends on it,
         * which the lifecycle guarantees because onCreate always runs first.
         */
        private AppSettings settings = null;
        private LinearLayout mainLayout = null;

        /**
         * Row containers, each looked up inside mainLayout. The toggle rows each hold a
         * RelativeLayout whose background serves as the checkbox image.
         */
        private FrameLayout autoUpdateRow = null;
        private FrameLayout headsetRow = null;
        private FrameLayout mobileRow = null;
        private FrameLayout retryOnFailRow = null;
        private FrameLayout notifyOnNextRow = null;
        private FrameLayout switchStorageRow = null;
        private FrameLayout clearCacheRow;
        private FrameLayout facebookRow;
        private FrameLayout twitterRow;
        private FrameLayout aboutRow;

        /**
         * Set to true as soon as a storage switch is confirmed and reset to false only when the
         * move fails; while it is true, Back is ignored.
         */
        private boolean switchingStorage = false;

        /**
         * While a storage move is in progress, Back does nothing; otherwise the default handling
         * closes the activity.
         */
        @Override
        public void onBackPressed() {
                if (switchingStorage)
                        return;

                super.onBackPressed();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_settings);

                // The rows are searched for only within the llMain subtree, so their ids must sit
                // under that layout.
                this.mainLayout = (LinearLayout) findViewById(R.id.llMain);

                this.autoUpdateRow = (FrameLayout) mainLayout.findViewById(R.id.flSAutoUpdate);
                this.headsetRow = (FrameLayout) mainLayout.findViewById(R.id.flSHeadset);
                this.mobileRow = (FrameLayout) mainLayout.findViewById(R.id.flSMobile);
                this.retryOnFailRow = (FrameLayout) mainLayout.findViewById(R.id.flSRetryOnFailed);
                this.notifyOnNextRow = (FrameLayout) mainLayout.findViewById(R.id.flSNotifyOnNext);
                this.switchStorageRow = (FrameLayout) mainLayout.findViewById(R.id.flSSwitchStorage);
                this.clearCacheRow = (FrameLayout) mainLayout.findViewById(R.id.flSClearCache);
                this.facebookRow = (FrameLayout) mainLayout.findViewById(R.id.flSFacebook);
                this.twitterRow = (FrameLayout) mainLayout.findViewById(R.id.flSTwitter);
                this.aboutRow = (FrameLayout) mainLayout.findViewById(R.id.flSAbout);

                this.settings = new AppSettings(getApplicationContext());
        }

        /**
         * Binding here rather than in onCreate re-reads every preference each time the screen
         * comes to the front, for example after returning from AboutActivity. Each call replaces
         * the earlier listeners, since a view keeps only one click listener.
         */
        @Override
        protected void onResume() {

                // Every toggle row follows this pattern: paint the checkbox from the stored value,
                // then on a click flip the stored value and repaint from what is read back, so the
                // drawable always matches what settings returns.
                RelativeLayout rlAutoUpdate = (RelativeLayout) autoUpdateRow.findViewById(R.id.cbAutoUpdate);
                if (settings.isAutoUpdate())
                        rlAutoUpdate.setBackgroundResource(R.drawable.style_checkbox_checked);
                else
                        rlAutoUpdate.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                autoUpdateRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                settings.setAutoUpdate(!settings.isAutoUpdate());
                                if (settings.isAutoUpdate())
                                        rlAutoUpdate.setBackgroundResource(R.drawable.style_checkbox_checked);
                                else
                                        rlAutoUpdate.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                        }
                });

                final RelativeLayout rlPlayer = (RelativeLayout) headsetRow.findViewById(R.id.cbDefaultPlayer);
                if (settings.isDefaultPlayer())
                        rlPlayer.setBackgroundResource(R.drawable.style_checkbox_checked);
                else
                        rlPlayer.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                headsetRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                settings.setDefaultPlayer(!settings.isDefaultPlayer());
                                if (settings.isDefaultPlayer())
                                        rlPlayer.setBackgroundResource(R.drawable.style_checkbox_checked);
                                else
                                        rlPlayer.setBackgroundResource(R.drawable.style_checkbox_unchecked);

                                // The new value is also pushed to the running player service, if
                                // there is one, so its media session is switched on or off at
                                // once. Any failure is only logged, and the saved preference stays
                                // changed.
                                try {
                                        if (CacheUtils.getPlayerService() != null)
                                                CacheUtils.getPlayerService().setMediaSessionActive(settings.isDefaultPlayer());
                                }
                                catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                });

                RelativeLayout rlMobileEnabled = (RelativeLayout) mobileRow.findViewById(R.id.cbWiFiAndMobile);
                if (settings.isUseWifiAndMobile())
                        rlMobileEnabled.setBackgroundResource(R.drawable.style_checkbox_checked);
                else
                        rlMobileEnabled.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                mobileRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                settings.setUseWifiAndMobile(!settings.isUseWifiAndMobile());
                                if (settings.isUseWifiAndMobile())
                                        rlMobileEnabled.setBackgroundResource(R.drawable.style_checkbox_checked);
                                else
                                        rlMobileEnabled.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                        }
                });

                final RelativeLayout rlRetryFail = (RelativeLayout) retryOnFailRow.findViewById(R.id.cbContinueOnFail);
                if (settings.isRetryOnFail())
                        rlRetryFail.setBackgroundResource(R.drawable.style_checkbox_checked);
                else
                        rlRetryFail.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                retryOnFailRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                settings.setRetryOnFail(!settings.isRetryOnFail());
                                if (settings.isRetryOnFail())
                                        rlRetryFail.setBackgroundResource(R.drawable.style_checkbox_checked);
                                else
                                        rlRetryFail.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                        }
                });

                final RelativeLayout rlNotifyNext = (RelativeLayout) notifyOnNextRow.findViewById(R.id.cbNotifyOnNext);
                if (settings.isNotifyNextSong())
                        rlNotifyNext.setBackgroundResource(R.drawable.style_checkbox_checked);
                else
                        rlNotifyNext.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                notifyOnNextRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                settings.setNotifyNextSong(!settings.isNotifyNextSong());
                                if (settings.isNotifyNextSong())
                                        rlNotifyNext.setBackgroundResource(R.drawable.style_checkbox_checked);
                                else
                                        rlNotifyNext.setBackgroundResource(R.drawable.style_checkbox_unchecked);
                        }
                });

                // When only one storage root is listed there is nothing to switch to, so the row
                // is removed from the layout rather than just hidden.
                if (StorageRoots.listStorageRoots(getApplicationContext()).length == 1) {
                        this.switchStorageRow.setVisibility(View.GONE);
                }
                else {
                        this.switchStorageRow.setVisibility(View.VISIBLE);
                        // Root type 100 is the internal memory
                        TextView switchStorageDetails = (TextView) findViewById(R.id.tvSwitchStorageDetails);
                        // The format string receives the current location first and the other one
                        // second. With root type 100 these are internal memory, then external
                        // memory; any other value, such as 101, swaps them. The result is parsed
                        // as HTML, so markup in the string resource is rendered.
                        switchStorageDetails.setText(Html.fromHtml(String.format(getString(R.string.switchstoragedetails),
                                settings.getRootType() == 100 ? getString(R.string.c_internalmemoery) : getString(R.string.c_externalmemory),
                                settings.getRootType() == 100 ? getString(R.string.c_externalmemory) : getString(R.string.c_internalmemoery))));
                        this.switchStorageRow.setOnClickListener(new View.OnClickListener() {

                                // These listener fields hold the popup and its views so that the
                                // progress callbacks, created later, can reach them. They are
                                // reassigned on each confirmed switch.
                                private PopupWindow popupWindow = null;
                                private ProgressBar progressBar = null;
                                private TextView percentageText = null;

                                @Override
                                public void onClick(View v) {

                                        try {
                                                // While the player service reports a download in
                                                // progress, only a warning is shown and no
                                                // confirmation is asked for.
                                                if (CacheUtils.getPlayerService() != null && CacheUtils.getPlayerService().isDownloading()) {
                                                        MessageDialog.showMessageRes(SettingsActivity.this, R.string.c_warning, R.string.alertswitchstorage, null);
                                                        return;
                                                }
                                                ChoiceDialog.showChoiceRes(SettingsActivity.this, R.string.c_question, R.string.confirmswitchstorage, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                // Set first so that Back is blocked from the moment
                                                                // of confirmation, before the popup even appears.
                                                                switchingStorage = true;
                                                                try {
                                                                        // Playback is stopped before any file moves; if the
                                                                        // remote call throws, the error is logged and the
                                                                        // move still goes ahead.
                                                                        if (CacheUtils.getPlayerService() != null)
                                                                                CacheUtils.getPlayerService().stop();
                                                                } catch (RemoteException e) {
                                                                        e.printStackTrace();
                                                                }

                                                                View layout = getLayoutInflater().inflate(R.layout.compount_switchstorage_dialog, null);
                                                                progressBar = (ProgressBar) layout.findViewById(R.id.pbProgress);
                                                                percentageText = (TextView) layout.findViewById(R.id.tvProgressPercentage);

                                                                // The popup fills the whole window and is not
                                                                // focusable, so key events still reach the activity,
                                                                // where onBackPressed ignores Back until the flag
                                                                // clears.
                                                                popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                                                                popupWindow.setAnimationStyle(R.style.MainMenuPopupAnimation);
                                                                popupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.TOP, 0, 0);

                                                                // The callbacks may arrive off the UI thread, which
                                                                // is why the view updates inside them are posted
                                                                // with runOnUiThread.
                                                                CacheUtils.swapCacheDirectory(SettingsActivity.this.getApplicationContext(), new ProgressListener() {
                                                                        @Override
                                                                        public void onRangeChanged(final int index, final int total) {
                                                                                runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                                // Multiplying before dividing keeps integer
                                                                                                // precision; for example, index 3 of total 8 gives
                                                                                                // 300 / 8 = 37, whereas (3 / 8) * 100 would give 0.
                                                                                                // The total must not be zero.
                                                                                                final int percent = (index * 100) / total;
                                                                                                // The first callback switches the bar from its
                                                                                                // indeterminate spinner to a determinate value
                                                                                                // between 0 and 100.
                                                                                                progressBar.setIndeterminate(false);
                                                                                                progressBar.setProgress(percent);

                                                                                                // A fresh animation is loaded for each callback. The
                                                                                                // number is written when the animation starts, so
                                                                                                // the new value appears as the scale effect begins;
                                                                                                // startAnimation replaces any animation still
                                                                                                // running on the text view.
                                                                                                Animation scaleOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_10);
                                                                                                scaleOut.setAnimationListener(new Animation.AnimationListener() {
                                                                                                        @Override
                                                                                                        public void onAnimationStart(Animation animation) {
                                                                                                                percentageText.setText(String.valueOf(percent));
                                                                                                        }
                                                                                                        @Override
                                                                                                        public void onAnimationRepeat(Animation animation) {
                                                                                                        }
                                                                                                        @Override
                                                                                                        public void onAnimationEnd(Animation animation) {
                                                                                                        }
                                                                                                });

                                                                                                percentageText.startAnimation(scaleOut);
                                                                                        }
                                                                                });
                                                                        }
                                                                        // On a failed move the popup closes, Back works
                                                                        // again, an error is shown and the activity stays
                                                                        // open.
                                                                        @Override
                                                                        public void onFailed() {
                                                                                runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                                // Dismissing the popup and clearing the flag both
                                                                                                // run on the UI thread, so Back works again as soon
                                                                                                // as the popup is gone.
                                                                                                popupWindow.dismiss();
                                                                                                switchingStorage = false;
                                                                                        }
                                                                                });
                                                                                MessageDialog.showMessageRes(SettingsActivity.this, R.string.c_error, R.string.errorswitchstorage, null);
                                                                        }
                                                                        // On a finished move the popup
                                                                        // closes, the player service is unbound and the
                                                                        // activity finishes.
                                                                        @Override
                                                                        public void onDone() {
                                                                                runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                                popupWindow.dismiss();
                                                                                        }
                                                                                });
                                                                                CacheUtils.unbindPlayerService(getApplicationContext(), true);
                                                                                // switchingStorage is left true on this path, but
                                                                                // the activity is finishing, so onBackPressed no
                                                                                // longer matters.
                                                                                finish();
                                                                        }
                                                                });
                                                        }
                                                }, null, null);
                                        }
                                        catch (RemoteException e) {
                                                // A RemoteException from the isDownloading query
                                                // lands here, and then no dialog is shown at all.
                                                e.printStackTrace();
                                        }

                                }
                        });
                }

                // After confirmation, a non-cancelable, indeterminate progress dialog blocks the
                // screen while the deletion runs on a CacheUtils task, away from the UI thread.
                clearCacheRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                ChoiceDialog.showChoiceRes(SettingsActivity.this, R.string.c_question, R.string.confirmclearcache, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                                // The dialog cannot be cancelled, so it closes only
                                                // through the dismiss call posted at the end of the
                                                // task.
                                                final ProgressDialog dialog = new ProgressDialog(SettingsActivity.this, R.style.ProgressBar);
                                                dialog.setTitle("");
                                                dialog.setMessage(SettingsActivity.this.getResources().getString(R.string.c_pleasewait_ps));
                                                dialog.setCancelable(false);
                                                dialog.setIndeterminate(true);
                                                dialog.show();

                                                CacheUtils.submitTask(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                // Playback and the upcoming-song thread are stopped
                                                                // before anything is deleted. Both calls share one
                                                                // try block, so if stop throws, stopUpcomingThread
                                                                // is skipped.
                                                                if (CacheUtils.getPlayerService() != null)
                                                                        try {
                                                                                CacheUtils.getPlayerService().stop();
                                                                                CacheUtils.getPlayerService().stopUpcomingThread();
                                                                        } catch (RemoteException e) {
                                                                                e.printStackTrace();
                                                                        }
                                                                // The broadcast database is emptied along with the
                                                                // cached files.
                                                                BroadcastDatabase db = new BroadcastDatabase(getApplication(), null, true);
                                                                db.deleteAll();

                                                                CacheUtils.clearCache(SettingsActivity.this.getApplicationContext());

                                                                // The task runs off the UI thread, so the dialog
                                                                // must be dismissed through runOnUiThread.
                                                                runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                                dialog.dismiss();
                                                                        }
                                                                });
                                                        }
                                                });
                                        }
                                }, null, null);
                        }
                });

                facebookRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                        // The app's own URI scheme is tried first. If no installed
                                        // activity handles it, startActivity throws
                                        // ActivityNotFoundException and the web address opens
                                        // instead; that second call has no guard of its own.
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("fb://page/EXAMPLE_PAGE_ID"));
                                        SettingsActivity.this.startActivity(intent);
                                }
                                catch (Exception e) {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/examplepage"));
                                        SettingsActivity.this.startActivity(intent);
                                }
                        }
                });

                twitterRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                try {
                                        // The same app-first, web-fallback order applies here,
                                        // with the same unguarded second call.
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("twitter://user?user_id=EXAMPLE_USER_ID"));
                                        SettingsActivity.this.startActivity(intent);
                                }
                                catch (Exception e) {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/exampleuser"));
                                        SettingsActivity.this.startActivity(intent);
                                }
                        }
                });

                TextView appVersion = (TextView) findViewById(R.id.tvAppVersion);
                try {
                        // The installed version name from PackageManager is put into the
                        // appversion format string. If the lookup fails, the stack trace is logged
                        // and the text keeps whatever the layout set.
                        appVersion.setText(String.format(getResources().getString(R.string.appversion), SettingsActivity.this.getPackageManager().getPackageInfo(SettingsActivity.this.getPackageName(), 0).versionName));
                } catch (Exception e) {
                        e.printStackTrace();
                }

                aboutRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // AboutActivity is opened on top of this screen, which stays on
                                // the back stack.
                                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                                startActivity(intent);
                        }
                });

                // Called last, after all rows are bound. Activity requires super.onResume to run,
                // or it throws SuperNotCalledException.
                super.onResume();
        }

}
