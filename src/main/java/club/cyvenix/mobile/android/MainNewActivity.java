/*
 * Runs the radio's main screen: it binds the player service and turns the service's callbacks into
 * screen changes, download progress and track details. After onCreate has set up the loader screen
 * and the progress overlay, onStart checks the public key and permissions and calls
 * initializeRadio. initializeRadio registers three stubs, which feed a RadioStateHandler, a
 * DownloadProgressHandler and a PlaybackViewHandler. State changes swap between a loader screen
 * (decor view tag 0) and a player screen (tag 5) by sliding views inside the shared FrameLayout.
 * Every overlay fade goes through showProgressOverlay or hideProgressOverlay, which take turns
 * through waitQueue tokens and a view tag.
 */
package club.cyvenix.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cyvenix.mobile.android.aidl.PlayerCallBack;
import club.cyvenix.mobile.android.aidl.ProcessCallBack;
import club.cyvenix.mobile.android.aidl.ServiceCallBack;
import club.cyvenix.mobile.android.menus.MusicActionMenu;
import club.cyvenix.mobile.android.database.DjMessageStore;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.utils.ChoiceDialog;
import club.cyvenix.mobile.android.utils.MessageDialog;
import club.cyvenix.mobile.android.utils.NotificationHelper;
import club.cyvenix.mobile.android.objects.CrashHandler;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.listeners.PauseResumeListener;
import club.cyvenix.mobile.android.objects.listeners.PlayerListener;
import club.cyvenix.mobile.android.objects.listeners.PositionListener;
import club.cyvenix.mobile.android.objects.listeners.StateChangeListener;
import club.cyvenix.mobile.android.responses.CommentResponse;
import club.cyvenix.mobile.android.views.RadioAlbumArtView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * Many callbacks here arrive on binder or worker threads, so view changes are posted with
 * runOnUiThread or postDelayed. Fields shared between those threads (transitioning, lastPlayDate,
 * the view tags) are read and written without a lock, except waitQueue.
 */
public class MainNewActivity extends Activity {

    // ProgressAnimationSyncCode tag: the progress overlay's visibility once its fade has ended
    private RelativeLayout progressContainer;
    /**
     * Set once in onCreate; the menu popup and both screen switches inflate their layouts through
     * it.
     */
    private LayoutInflater inflater;
    /**
     * Non-null only while the action menu popup is showing; the popup's dismiss listener puts it
     * back to null, and every menu entry dismisses through it.
     */
    private PopupWindow menuPopup = null;
    /**
     * Loaded from assets in onCreate and applied to the title (bold) and artist (regular) views on
     * each track change.
     */
    private Typeface boldTypeface, regularTypeface;
    /**
     * True from the start of a screen switch until 50 ms after its slide animation ends;
     * tap-to-start and album-art taps return at once while it is set, so a tap cannot start or
     * stop playback mid-slide.
     */
    private boolean transitioning = false;
    /**
     * Starts as today's date after convertToIstanbul().truncateToDay(); onDateChanged replaces it,
     * and switchToPlayerView compares it with today's truncated date to pick between the "old" and
     * "today's" broadcast labels.
     */
    private Date lastPlayDate = (new Date()).convertToIstanbul().truncateToDay();
    // lock objects used to serialise the progress overlay transitions
    private LinkedList<Object> waitQueue = new LinkedList<Object>();

    /**
     * If ensureRoot fails, the storage path activity opens and this one finishes, with no service
     * binding. Otherwise legacy files are migrated first, and the player service is started and
     * bound only in the migration listener's onResume, so callbacks are registered after
     * migration.
     */
    private void initializeRadio() {
        if (!AppSettings.from(getApplicationContext())
                .ensureRoot()) {
            startActivity(new Intent(getApplicationContext(), SetPathActivity.class));
            finish();
        }
        else {
            // onPause shows a modal, non-cancellable wait dialog and onResume removes it, so the
            // user cannot interact while files move; both post to the UI thread because the
            // listener may be called from any thread.
            CacheUtils.migrateLegacyFiles(getApplicationContext(), new PauseResumeListener() {
                // Stays null until onPause's runnable has run; onResume's null check covers a
                // migration that resumes without ever pausing.
                private ProgressDialog progressDialog = null;

                @Override
                public void onPause()
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressDialog = new ProgressDialog(MainNewActivity.this, R.style.ProgressBar);
                            progressDialog.setTitle("");
                            progressDialog.setMessage(getResources().getString(R.string.c_pleasewait_ps_upgrade));
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();
                        }
                    });
                }

                @Override
                public void onResume()
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (progressDialog != null) progressDialog.dismiss();
                        }
                    });

                    // The runnable runs once the service is started and bound, and it assumes
                    // getPlayerService() then returns the bound service.
                    CacheUtils.controlPlayerService(getApplicationContext(), CacheUtils.ServiceAction.StartAndBind, new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                // Only a service still in the None state counts as a new run, so
                                // binding to a service that is already playing or stopped leaves
                                // the run count unchanged; the rate prompt in onStart reads this
                                // count.
                                if (CacheUtils.getPlayerService().getRadioStates() == RadioStates.None) AppSettings
                                        .from(getApplicationContext()).incrementRunCount();
                                // Each registration makes its own RadioStateHandler, so stop
                                // reports and state changes both reach the same handler instance.
                                CacheUtils.getPlayerService().registerServiceCallBack(new ServiceCallBack.ServiceCallBackStub() {
                                    private RadioStateHandler radioStateHandler = new RadioStateHandler();

                                    @Override
                                    public void onStopped()
                                    {
                                        radioStateHandler.onReset();
                                    }

                                    @Override
                                    public void onStateChanged(RadioStates oldState, RadioStates newState)
                                    {
                                        radioStateHandler.onStateChanged(oldState, newState);
                                    }
                                });

                                // DownloadProgressHandler's constructor reads progressContainer,
                                // which onCreate sets, so this registration relies on onStart
                                // running after onCreate.
                                CacheUtils.getPlayerService().registerProcessCallBack(new ProcessCallBack.ProcessCallBackStub() {
                                    private DownloadProgressHandler downloadHandler = new DownloadProgressHandler();

                                    @Override
                                    public void onFinished()
                                    {
                                        downloadHandler.onComplete();
                                    }

                                    @Override
                                    public void onProgress(long totalBytesRead, long size)
                                    {
                                        downloadHandler.onProgress(totalBytesRead, size);
                                    }

                                    @Override
                                    public void onResult(Date date)
                                    {
                                        downloadHandler.onDateChanged(date);
                                    }

                                    @Override
                                    public void onError(ErrorTypes error)
                                    {
                                        downloadHandler.onError(error);
                                    }
                                });

                                // This stub drives the handler for the first bind;
                                // switchToPlayerView later registers a fresh stub with its own
                                // PlaybackViewHandler, and switchToMainView registers null.
                                CacheUtils.getPlayerService().registerPlayerCallBack(new PlayerCallBack.PlayerCallBackStub() {
                                    private PlaybackViewHandler playbackHandler = new PlaybackViewHandler();

                                    @Override
                                    public void onProgress(int duration, int secondsLeft)
                                    {
                                        // The cast keeps the low 16 bits, so a duration above
                                        // 32767 arrives negative (40000 becomes -25536).
                                        playbackHandler.onProgress((short)duration, secondsLeft);
                                    }

                                    @Override
                                    public void onTrackChanged(CyveNixFileInfo currentTrackInfo, Date broadcastDate)
                                    {
                                        playbackHandler.onTrackChanged(currentTrackInfo, broadcastDate);
                                    }
                                });
                            } catch (RemoteException exc) {
                                // If any registration throws, the ones after it are skipped,
                                // because all three share this one catch.
                                exc.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Maps the service's stop reports and state changes onto the screens: the overlay, the player
     * screen or the loader screen.
     */
    private class RadioStateHandler implements StateChangeListener {
        @Override
        public void onReset()
        {
            // When a stop report comes while the service is still in None, playback starts at
            // once; in any other state the report is ignored.
            try {
                switch (CacheUtils.getPlayerService().getRadioStates()) {
                    case None:
                        CacheUtils.getPlayerService().play();
                        break;
                }
            } catch (RemoteException exc) {
                exc.printStackTrace();
            }
        }

        @Override
        public void onStateChanged(RadioStates oldState, RadioStates newState)
        {

            // States not listed here leave the screen as it is.
            switch (newState) {
                case None:
                    // No worker is passed, so the overlay only shows the indeterminate preparing
                    // text until a later state or progress report changes it.
                    showProgressOverlay(true, null);
                    break;
                case Playing:
                    switchToPlayerView();
                    break;
                case Stopping:
                    switchToMainView(false);
                    break;
                case Stopped:
                    // Tag 5 marks the player screen and 0 the loader; onCreate sets the tag before
                    // any callback, so the unboxing here never sees null.
                    if ((Integer)getWindow().getDecorView().getTag() == 5)
                        switchToMainView(false);
                    else {
                        // On the loader screen, every report of Stopped wires the tap handlers.
                        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlMain);
                        // findViewById returns null when no rlMain view is attached at this
                        // moment, and then nothing is wired.
                        if (rl != null) {
                            final RelativeLayout btnMenu = (RelativeLayout) rl.findViewById(R.id.rlMainMenuButton);
                            // Taps are ignored during a screen switch and in any state other than
                            // Stopped or None, so tapping the loader while playing does nothing.
                            final View.OnClickListener tapToStart = new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    if (transitioning) return;

                                    try {
                                        switch (CacheUtils.getPlayerService().getRadioStates()) {
                                            case Stopped:
                                            case None:
                                                // Shows the overlay first, then passes play to
                                                // CacheUtils.submitTask rather than calling the
                                                // service from the UI thread.
                                                showProgressOverlay(true, new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        // The overlay's worker may run on the UI thread
                                                        // after a fade, so the binder call is moved to a
                                                        // pool thread instead.
                                                        CacheUtils.submitTask(new Runnable() {
                                                            @Override
                                                            public void run()
                                                            {
                                                                try {
                                                                    CacheUtils.getPlayerService().play();
                                                                }
                                                                catch (RemoteException exc) {
                                                                    exc.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                                break;
                                        }
                                    } catch (RemoteException exc) {
                                        exc.printStackTrace();
                                    }
                                }
                            };
                            // Reports come on a worker thread, and only the UI thread may change a view.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    btnMenu.setVisibility(View.VISIBLE);
                                    // A new menu listener replaces the old one on each Stopped
                                    // report, so repeated reports do not stack handlers.
                                    btnMenu.setOnClickListener(new MainMenuClickListener());
                                    rl.setOnClickListener(tapToStart);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds a new full-screen popup from the action-menu layout on every tap and wires its four
     * entries; each entry dismisses the popup after acting.
     */
    private class MainMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {

            final View actionMenuView = inflater.inflate(R.layout.compount_actionbutton_menu, null);
            LinearLayout llTitle = (LinearLayout)actionMenuView.findViewById(R.id.llTitleMain);
            FrameLayout flPersonalPlayer = (FrameLayout)llTitle.findViewById(R.id.flPersonalPlayer);
            flPersonalPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // On the player screen, this first slides back to the loader with
                    // forceShowPlayer set, so the personal player opens after the slide; on the
                    // loader it opens straight away.
                    if ((Integer) getWindow().getDecorView().getTag() == 5)
                        switchToMainView(true);
                    else {
                        Intent playerIntent = new Intent(getApplicationContext(), PersonalPlayerActivity.class);
                        startActivity(playerIntent);
                    }
                    menuPopup.dismiss();
                }
            });

            FrameLayout flRequestSong = (FrameLayout)llTitle.findViewById(R.id.flRequestSong);
            flRequestSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent requestSongIntent = new Intent(getApplicationContext(), RequestSongActivity.class);
                    startActivity(requestSongIntent);
                    menuPopup.dismiss();
                }
            });

            FrameLayout flMusicAlarm = (FrameLayout)llTitle.findViewById(R.id.flMusicAlarm);
            RelativeLayout rlAlarmSet = (RelativeLayout)llTitle.findViewById(R.id.rlAlarmSet);
            // An alarm time of 0 means no alarm is set; any other value shows the set marker next
            // to the alarm entry.
            if (AppSettings.from(getApplicationContext()).getAlarmTime()
                    != 0)
                rlAlarmSet.setVisibility(View.VISIBLE);
            else
                rlAlarmSet.setVisibility(View.INVISIBLE);
            flMusicAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent playerAlarm = new Intent(getApplicationContext(), AlarmActivity.class);
                    startActivity(playerAlarm);
                    menuPopup.dismiss();
                }
            });

            FrameLayout flSettings = (FrameLayout)llTitle.findViewById(R.id.flSettings);
            flSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(settings);
                    menuPopup.dismiss();
                }
            });

            // The popup fills the screen, and the last argument makes it focusable, so it takes
            // touches and key events while it shows.
            menuPopup = new PopupWindow(actionMenuView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
            menuPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss()
                {
                    // Clearing the field on every dismissal, including back or outside taps,
                    // leaves menuPopup non-null only while a popup is on screen.
                    menuPopup = null;
                }
            });
            menuPopup.setAnimationStyle(R.style.MainMenuPopupAnimation);
            // Anchored at the top of the decor root with no offset, so the full-size popup covers
            // the whole window.
            menuPopup.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.TOP, 0, 0);
        }
    }

    /**
     * Plays the scale-out animation on one star and swaps its background 100 ms after the
     * animation starts; updateRatingStars posts one per star with staggered delays.
     */
    private class StarFlashRunnable implements Runnable {

        private View starView;
        private Animation scaleAnimation;
        private int backgroundRes;

        public StarFlashRunnable(View view, int bcgRes)
        {
            starView = view;
            backgroundRes = bcgRes;

            // Each runnable loads its own Animation, so stars flashing at the same time do not
            // share animation state.
            scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_10);
        }

        @Override
        public void run()
        {
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // The background is swapped after a 100 ms delay rather than at once; the
                    // animation's end and repeat events are not used.
                    starView.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            starView.setBackgroundResource(backgroundRes);
                        }
                    }, 100);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            starView.startAnimation(scaleAnimation);
        }
    }

    /**
     * Updates the player screen for one track: it looks up its view references on the first track
     * change and keeps them, and stores the track in currentFile for the layout listener and the
     * rating stars.
     */
    private class PlaybackViewHandler implements PositionListener {

        private ProgressBar albumArtLoading, durationBar;
        private RadioAlbumArtView albumArtView;
        private LinearLayout ratingContainer;
        private TextView djMessageView, djPostTimeView, rateLabel;
        private RelativeLayout djNoteContainer, albumArtContainer;
        private AdView adView;
        /**
         * Null until the first onTrackChanged; the layout listener and updateRatingStars
         * dereference it, so they may only run after a track has arrived.
         */
        private CyveNixFileInfo currentFile = null;

        /**
         * The container field doubles as the only-once guard, so the global layout listener is
         * added a single time per handler.
         */
        private void initAlbumArtLayout()
        {
            if (albumArtContainer == null) {
                albumArtContainer = (RelativeLayout) findViewById(R.id.rlAlbumArtInfoContainer);
                albumArtContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    private String lastAlbumId = null;

                    @Override
                    public void onGlobalLayout()
                    {
                        // Global layout fires on every layout pass; this guard applies artwork
                        // only when the track id changes. For example, two passes for the same id
                        // mean the second returns here.
                        if (lastAlbumId != null && currentFile.getId().
                                compareTo(lastAlbumId) == 0)
                            return;

                        lastAlbumId = currentFile.getId();
                        // Measured sizes are only known after layout, which is why the overlay
                        // offset is set from this listener rather than when the track arrives.
                        albumArtView
                                .setOverlayOffset(albumArtContainer.getMeasuredWidth(),
                                        albumArtContainer.getMeasuredHeight());
                        albumArtView
                                .setAlbumArt(currentFile.getArtwork());
                    }
                });
            }
        }

        /**
         * Resets every star to empty, wires the tap handlers, then flashes either the empty
         * outline for an unrated track or the filled rating.
         */
        private void updateRatingStars()
        {
            for (int nIter = 0; nIter < ratingContainer.getChildCount(); nIter++) {
                // The tags carry the track id and a 1-based position, so a tap handler can save
                // the rating without reading currentFile; the third star, for example, is tagged
                // 3.
                ratingContainer.getChildAt(nIter).setTag(R.id.FileID, currentFile.getId());
                ratingContainer.getChildAt(nIter).setTag(R.id.Admiration, nIter + 1);
                ratingContainer.getChildAt(nIter).setBackgroundResource(R.drawable.ic_star_gray_empty);
                ratingContainer.getChildAt(nIter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Stores the tapped rating locally for the track id from the tag, and
                        // overrides the file's own rating in later draws.
                        AppSettings
                                .from(getApplicationContext())
                                .setTrackRating((String)view.getTag(R.id.FileID), (int)view.getTag(R.id.Admiration));

                        // Colours the stars up to the tapped one: tapping the star tagged 3 turns
                        // indices 0 to 2 yellow and leaves 3 and 4 gray.
                        for (int nIter = 0; nIter < 5; nIter++) {
                            if (nIter < (int)view.getTag(R.id.Admiration))
                                ratingContainer.getChildAt(nIter).setBackgroundResource(R.drawable.ic_star_yellow);
                            else
                                ratingContainer.getChildAt(nIter).setBackgroundResource(R.drawable.ic_star_gray_empty);
                        }

                        rateLabel.setText(R.string.ratedsong);
                        try {
                            // The service then sends the current track, with its new rating, to the
                            // watch.
                            if (CacheUtils.getPlayerService() != null) CacheUtils.getPlayerService().sendCurrentInfo();
                        } catch (RemoteException exc) {
                            exc.printStackTrace();
                        }
                    }
                });
            }

            AppSettings appSettings =
                    new AppSettings(getApplicationContext());
            // A track counts as unrated when its file rating is 0 and no local rating exists (-1),
            // or when the local rating is 0. A file rating of 4 with local -1 therefore goes to
            // the else branch and shows 4 stars.
            if ((currentFile.getRating() == 0 && appSettings.getTrackRating(currentFile.getId()) == -1) ||
                    appSettings.getTrackRating(currentFile.getId()) == 0) {
                rateLabel.setText(R.string.ratesong);
                // Outline stars for the file's maximum rating flash in one after another, at 75,
                // 150, 225 ms and so on.
                for (int nIter = 0; nIter < currentFile.getMaxRating(); nIter++)
                    ratingContainer.getChildAt(nIter).postDelayed(new StarFlashRunnable(ratingContainer.getChildAt(nIter), R.drawable.ic_star_gray), (nIter + 1) * 75);
            }
            else {
                // A local rating wins; only -1, meaning none stored, falls back to the rating that
                // came with the file.
                int rating = appSettings.getTrackRating(currentFile.getId());
                if (rating == -1) rating = currentFile.getRating();

                rateLabel.setText(R.string.ratedsong);
                for (int nIter = 0; nIter < rating; nIter++)
                    ratingContainer.getChildAt(nIter).postDelayed(new StarFlashRunnable(ratingContainer.getChildAt(nIter), R.drawable.ic_star_yellow), (nIter + 1) * 75);
            }


        }

        /**
         * Called from the player stub on a binder thread; the view references are looked up once
         * and kept for later tracks.
         */
        @Override
        public void onTrackChanged(CyveNixFileInfo currentTrackInfo, Date broadcastDate)
        {
            // The field takes the new track here; drawnFile below holds the track last drawn,
            // read from the album art tag.
            currentFile = currentTrackInfo;
            if (albumArtView == null) {
                albumArtView =
                        (RadioAlbumArtView) findViewById(R.id.ivAlbumArt);
                // Tapping the artwork stops playback, but only in the Playing state; the Stopping
                // report that follows moves the screen back to the loader.
                albumArtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if (transitioning) return;

                        try {
                            switch (CacheUtils.getPlayerService().getRadioStates()) {
                                case Playing:
                                    CacheUtils.getPlayerService().stop();
                                    break;
                            }
                        } catch (RemoteException exc) {
                            exc.printStackTrace();
                        }
                    }
                });
                albumArtLoading = (ProgressBar) findViewById(R.id.pbAlbumArtLoading);
                albumArtView.setProgressBar(albumArtLoading);
            }

            if (durationBar == null) {
                durationBar =
                        (ProgressBar) findViewById(R.id.pbDuration);
            }

            if (ratingContainer == null)
                ratingContainer = (LinearLayout) findViewById(R.id.llRate);

            if (rateLabel == null)
                rateLabel = (TextView) findViewById(R.id.tvRate);

            if (djNoteContainer == null)
                djNoteContainer = (RelativeLayout) findViewById(R.id.rlDJsNote);

            if (djMessageView == null)
                djMessageView = (TextView) findViewById(R.id.tvDJMessage);

            if (djPostTimeView == null)
                djPostTimeView = (TextView) findViewById(R.id.tvDJMPostTime);

            if (adView == null)
                adView = (AdView) findViewById(R.id.vAdMob);

            // The artwork view's tag holds the track last drawn, so repeated reports for the same
            // id redraw nothing; only a new id, or the first track, refreshes the views.
            CyveNixFileInfo drawnFile = (CyveNixFileInfo) albumArtView.getTag();
            if (drawnFile == null ||
                    drawnFile.getId().compareTo(currentTrackInfo.getId()) != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {

                        // The tag is set before anything else on the UI thread, so a report
                        // arriving during the animations sees the new id and skips.
                        albumArtView.setTag(currentTrackInfo);
                        initAlbumArtLayout();

                        // Title and artist slide in opposite directions; each text is replaced 500
                        // ms after its animation starts, not at once.
                        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
                        Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

                        final TextView tvTitle = (TextView) findViewById(R.id.tvTitleName);
                        final TextView tvArtist = (TextView) findViewById(R.id.tvArtistName);

                        tvTitle.setTypeface(boldTypeface);
                        tvArtist.setTypeface(regularTypeface);

                        slideUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                tvTitle.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        tvTitle.setText(currentTrackInfo.getTitle());
                                    }
                                }, 500);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }
                        });

                        slideDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                                tvArtist.postDelayed(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        tvArtist.setText(currentTrackInfo.getArtist());
                                    }
                                }, 500);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {

                            }
                        });

                        tvTitle.startAnimation(slideUp);
                        tvArtist.startAnimation(slideDown);


                        // The bar's maximum is the track duration, and onProgress later sets the
                        // elapsed seconds against it.
                        durationBar.setMax(currentTrackInfo.getDuration());
                        durationBar.setProgress(0);
                        durationBar.setVisibility(View.VISIBLE);

                        updateRatingStars();

                        // The DJ note is looked up locally by track id; no stored message hides
                        // the note entirely.
                        final CommentResponse djMessage = new DjMessageStore(getApplicationContext()).getDjMessage(currentTrackInfo.getId());
                        if (djMessage == null)
                            djNoteContainer.setVisibility(View.GONE);
                        else
                            djNoteContainer.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // The note becomes visible, with its text and elapsed time
                                    // filled in, only when the pop-in animation starts, 400 ms
                                    // after the track change.
                                    djNoteContainer.setVisibility(View.INVISIBLE);
                                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.popup_window_in);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation)
                                        {
                                            djNoteContainer.setVisibility(View.VISIBLE);
                                            djMessageView.setText(djMessage.getComment());
                                            djPostTimeView.setText(djMessage.getDateTime().getElapsedText(getApplicationContext()));
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation)
                                        {
                                            djNoteContainer.clearAnimation();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation)
                                        {

                                        }
                                    });
                                    djNoteContainer.startAnimation(anim);
                                }
                            }, 400);

                        // A new ad request is loaded for every track change.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);


                    }
                });
            }
        }

        /**
         * Progress is the elapsed time, duration minus seconds left: 180 and 45 give 135. Reports
         * that come before the first track change are dropped while durationBar is null.
         */
        @Override
        public void onProgress(short duration, int secondsLeft)
        {
            if (durationBar != null)
                durationBar.setProgress(duration - secondsLeft);
        }

        /**
         * When the handler is collected, the ad view is destroyed on the UI thread, because
         * finalize itself runs on the finalizer thread.
         */
        @Override
        protected void finalize() throws Throwable
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (adView != null)
                        adView.destroy();
                }
            });
            super.finalize();
        }
    }

    /**
     * Turns download reports into the overlay's percentage and message, keeps the play date for
     * the broadcast label, and handles the network and storage errors with dialogs.
     */
    private class DownloadProgressHandler implements PlayerListener {

        /**
         * -1 means no progress has been reported yet; a completion with no earlier progress is
         * ignored, and the overlay is not touched.
         */
        private int lastPercent = -1;
        private ProgressBar downloadBar;

        public DownloadProgressHandler()
        {
            // Taken from the overlay, so its getMax() scales the percentage in onProgress.
            downloadBar = (ProgressBar) progressContainer.findViewById(R.id.pbProgress);
        }

        @Override
        public void onComplete()
        {
            // The 100 percent display and the overlay hide come only after at least one progress
            // report has shown the overlay.
            if (lastPercent == -1) return;

            // Shows 100 percent, then hides the overlay through the same queue once the percent
            // animation starts. The hiding waits for its turn on a worker thread: the UI thread
            // has to run the transition before it.
            setProgress(100, getString(R.string.downloadcomplete), new Runnable() {
                @Override
                public void run()
                {
                    CacheUtils.submitTask(new Runnable() {
                        @Override
                        public void run()
                        {
                            hideProgressOverlay(null);
                        }
                    });
                }
            });
        }

        @Override
        public void onProgress(long totalBytesRead, long size)
        {
            // Every report passes through the overlay queue; when the overlay is already visible
            // this returns quickly, but it can block this binder thread while another transition
            // is pending.
            showProgressOverlay(false, null);
            // Percent is bytes read times the bar maximum divided by size: with a maximum of 100,
            // 25 MB of 50 MB gives 50. In float arithmetic a size of 0 gives Infinity, which the
            // cast turns into Integer.MAX_VALUE, or NaN with 0 bytes read, which becomes 0.
            int currentPercent =
                    (int) ((float)totalBytesRead * downloadBar.getMax() / size);
            // Many byte-level reports map to the same percent; only a change reaches setProgress
            // and its animation.
            if (lastPercent == currentPercent) return;

            setProgress(currentPercent, getString(R.string.contentdownloading), null);
            lastPercent = currentPercent;
        }

        @Override
        public void onDateChanged(Date newDate)
        {
            // Only stored here; the player screen's label reads it when the next switch to the
            // player screen animates.
            lastPlayDate = newDate;
        }

        @Override
        public void onError(ErrorTypes errorCode)
        {
            // ErrorTypes.getCode maps the error to a string resource id, which is shown in the
            // overlay and used in the dialogs.
            final String message = getString(ErrorTypes.getCode(errorCode));

            showProgressOverlay(false, null);

            // Passing no runnable at 100 leaves the overlay up with the error message; only
            // onComplete hides it.
            setProgress(100, message, null);

            switch (errorCode) {
                case MobileNetwork:
                    // Only the positive button has an action: it opens settings, unbinds the
                    // service with true and finishes; the negative answer just closes the dialog.
                    ChoiceDialog.showChoice(MainNewActivity.this,
                            R.string.c_question, String.format("%s\n\n%s", message,
                                    getString(R.string.confirmdownloadonmobilenetwork)), ChoiceDialog.ButtonType.YesNo,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                                    startActivity(settingsIntent);
                                    CacheUtils.unbindPlayerService(getApplicationContext(), true);
                                    finish();
                                }
                            }, null, null);

                    break;
                case StorageError:
                    // A storage error is acted on only when the root folder is not writable:
                    // playback is stopped and the user may pick a new path; either answer finishes
                    // this activity.
                    if (!AppSettings.from(getApplicationContext()).isRootWritable()) {
                        try {
                            if (CacheUtils.getPlayerService().getRadioStates() == RadioStates.Playing)
                                CacheUtils.getPlayerService().stop();
                        } catch (RemoteException exc) {
                            exc.printStackTrace();
                        }

                        ChoiceDialog.showChoice(MainNewActivity.this,
                                R.string.c_question, getResources().getString(R.string.changestoragelocationmessage),
                                ChoiceDialog.ButtonType.YesNo,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent setPathIntent = new Intent(getApplicationContext(), SetPathActivity.class);
                                        startActivity(setPathIntent);
                                        finish();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        finish();
                                    }
                                }, null);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative values switch the bar to indeterminate with a blank percent; 0 to 100 set the bar
     * and animate the percent text. The views are looked up on the caller's thread but changed
     * only on the UI thread.
     */
    private void setProgress(final int value, final String progressMessage, final Runnable runWhenFinished)
    {
        final ProgressBar pbProgress = (ProgressBar)progressContainer.findViewById(R.id.pbProgress);
        final TextView tvProgressPercentage = (TextView)progressContainer.findViewById(R.id.tvProgressPercentage),
                tvProgressMessage = (TextView)progressContainer.findViewById(R.id.tvUpdaterMessage);

        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (value < 0) {
                    pbProgress.setIndeterminate(true);
                    pbProgress.setProgress(0);
                    tvProgressPercentage.setText("");
                }
                else {
                    pbProgress.setIndeterminate(false);
                    pbProgress.setProgress(value);

                    final Animation scalePercent = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_out_10);
                    scalePercent.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            // The number is shown when the scale animation starts, so each change
                            // pops in with its new value.
                            tvProgressPercentage.setText(String.valueOf(value));
                            // The callback runs only at 100, on the UI thread, as the animation
                            // starts; onComplete hides the overlay from here.
                            if (value == 100 && runWhenFinished != null)
                                runWhenFinished.run();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });

                    tvProgressPercentage.startAnimation(scalePercent);
                }

                // The message is updated in both the indeterminate and the percentage branches.
                tvProgressMessage.setText(progressMessage);
            }
        });
    }

    // hides the progress overlay and runs the worker, waiting for any pending transition first
    private void hideProgressOverlay(final Runnable worker)
    {
        // Blocks the calling thread while a transition is queued, so overlay transitions run one
        // after another. Callers include binder callbacks and click handlers. The UI thread is not
        // blocked, since the pending transition ends on it: its call goes to a worker instead.
        synchronized (waitQueue) {
            if (!waitQueue.isEmpty() && Looper.myLooper() == Looper.getMainLooper()) {
                CacheUtils.submitTask(new Runnable() {
                    @Override
                    public void run()
                    {
                        hideProgressOverlay(worker);
                    }
                });
                return;
            }
            // For example, a show on one worker adds a token; a hide on another thread waits here
            // until the UI thread's delayed runnable polls that token and notifies, and only then
            // adds its own.
            while (!waitQueue.isEmpty()) {
                try {
                    waitQueue.wait();
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                    // An interrupted wait stops waiting and goes on to add a token even if another
                    // transition is still queued.
                    break;
                }
            }

            // Each call adds its own lock token. Whoever finishes a transition polls the head
            // token and notifies the waiters.
            waitQueue.add(new Object());
        }

        // An INVISIBLE tag means the overlay is already hidden. The worker then runs at once on the
        // caller's thread, with no fade.
        if ((int)progressContainer.getTag(R.id.ProgressAnimationSyncCode) == View.INVISIBLE) {
            // The worker runs on the caller's thread here, but on the UI thread in the fade branch
            // below, so workers must cope with either.
            if (worker != null)
                worker.run();

            synchronized (waitQueue) {
                // poll removes the head token, so the transition is released only once.
                waitQueue.poll();
                waitQueue.notifyAll();
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The overlay is forced visible, with any running animation cleared, so the
                    // fade-out plays from a shown state.
                    progressContainer.clearAnimation();
                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer
                            .startAnimation(AnimationUtils
                                    .loadAnimation(getApplicationContext(), R.anim.fade_out));
                    // The 400 ms delay ends the transition: the hidden state is recorded, the
                    // worker runs, and only then is the token released to the next caller.
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The tag is updated before the token is released, so the next caller
                            // in the queue sees the hidden state and skips the fade.
                            progressContainer.setTag(R.id.ProgressAnimationSyncCode, View.INVISIBLE);
                            progressContainer.setVisibility(View.INVISIBLE);
                            progressContainer.invalidate();

                            if (worker != null) worker.run();

                            synchronized (waitQueue) {
                                waitQueue.poll();
                                waitQueue.notifyAll();
                            }
                        }
                    }, 400);

                }
            });
        }
    }

    // decor view tag: 0 = loader screen, 5 = player screen
    private void switchToMainView(final boolean forceShowPlayer)
    {

        // Tag 0 means the loader is already showing; returning here makes repeated Stopping and
        // Stopped reports harmless.
        if ((int)getWindow().getDecorView().getTag() == 0) return;

        // The tag changes before any work, so a second report arriving during the slide also
        // returns early.
        getWindow().getDecorView().setTag(0);
        transitioning = true;

        try {
            // While the service is downloading, the overlay stays up to keep showing progress;
            // otherwise it fades out first, and this call may block a non-UI caller.
            if (!CacheUtils.getPlayerService().isDownloading())
                hideProgressOverlay(null);
        } catch (RemoteException exc) {
            exc.printStackTrace();
        }

        final RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlMain);
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The sliding loader is placed in the same FrameLayout that holds the current
                // screen and the overlay.
                final FrameLayout fl = (FrameLayout)rl.getParent();
                final RelativeLayout loader = (RelativeLayout)inflater.inflate(R.layout.activity_loader, null);
                loader.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                final RelativeLayout rlShadow = new RelativeLayout(getApplicationContext());
                // The shadow container goes in at index 1, directly above the child at index 0 and
                // below any children at higher indexes.
                fl.addView(rlShadow, 1);
                rlShadow.addView(loader);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        // The overlay message colour changes 50 ms after the slide starts, to suit
                        // the loader's background.
                        fl.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                ((TextView)progressContainer.findViewById(R.id.tvUpdaterMessage)).setTextColor(Color.parseColor("#8a1914"));
                            }
                        }, 50);

                        // On Lollipop and later the system bars are set to the same colours
                        // onCreate uses for the loader.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                            window.setStatusBarColor(Color.parseColor("#f8ae08"));
                            window.setNavigationBarColor(Color.parseColor("#fbca5b"));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        fl.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                try {
                                    // With null registered, no player callbacks reach the loader
                                    // screen until switchToPlayerView registers again.
                                    CacheUtils.getPlayerService().registerPlayerCallBack(null);
                                } catch (RemoteException exc) {
                                    exc.printStackTrace();
                                }

                                // Taps are accepted again before the views are swapped, so the tap
                                // handler can fire as soon as the loader is in place.
                                transitioning = false;
                                fl.removeView(rl);
                                // The loader is taken out of the shadow container before it is
                                // added to fl, because a view can have only one parent.
                                rlShadow.removeAllViews();
                                fl.removeView(rlShadow);
                                // The loader goes to index 0, underneath any overlay added above
                                // it.
                                fl.addView(loader, 0);
                                // Set only by the menu's personal-player entry, which opens that
                                // activity after the slide.
                                if (forceShowPlayer) {
                                    final Intent intent = new Intent(getApplicationContext(),
                                            PersonalPlayerActivity.class);
                                    startActivity(intent);
                                }

                                RelativeLayout btnMenu = (RelativeLayout)loader.findViewById(R.id.rlMainMenuButton);
                                btnMenu.setVisibility(View.VISIBLE);
                                btnMenu.setOnClickListener(new MainMenuClickListener());
                                // Same tap-to-start as in RadioStateHandler: only Stopped or None
                                // start playback, through the overlay and a pool task.
                                loader.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if (transitioning) return;

                                        try {
                                            switch (CacheUtils.getPlayerService().getRadioStates()) {
                                                case Stopped:
                                                case None:
                                                    showProgressOverlay(true, new Runnable() {
                                                        @Override
                                                        public void run()
                                                        {
                                                            CacheUtils.submitTask(new Runnable() {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    try {
                                                                        CacheUtils.getPlayerService().play();
                                                                    }
                                                                    catch (RemoteException exc) {
                                                                        exc.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                    break;
                                            }
                                        } catch (RemoteException exc) {
                                            exc.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }, 50);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });

                rlShadow.startAnimation(anim);
            }
        });
    }

    // shows the progress overlay and runs the worker, waiting for any pending transition first
    private void showProgressOverlay(final boolean showPreparing, final Runnable worker)
    {
        // Same queueing as hideProgressOverlay, but towards the shown state (a VISIBLE tag).
        synchronized (waitQueue) {
            if (!waitQueue.isEmpty() && Looper.myLooper() == Looper.getMainLooper()) {
                CacheUtils.submitTask(new Runnable() {
                    @Override
                    public void run()
                    {
                        showProgressOverlay(showPreparing, worker);
                    }
                });
                return;
            }
            while (!waitQueue.isEmpty()) {
                try {
                    waitQueue.wait();
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                    break;
                }
            }

            // offer on this LinkedList adds to the tail just as add does in hideProgressOverlay.
            waitQueue.offer(new Object());
        }

        // The preparing text is set after this caller's turn is taken, so it does not overwrite
        // the message of the transition before it.
        if (showPreparing)
            setProgress(-1, getString(R.string.preparing), null);

        // A VISIBLE tag means the overlay is already visible. The worker runs immediately on the
        // caller's thread and no fade-in is played.
        if ((int)progressContainer.getTag(R.id.ProgressAnimationSyncCode) == View.VISIBLE) {
            if (worker != null)
                worker.run();

            synchronized (waitQueue) {
                waitQueue.poll();
                waitQueue.notifyAll();
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The overlay starts INVISIBLE, the fade-in plays over it, and it is marked
                    // VISIBLE only when the delayed runnable runs.
                    progressContainer.clearAnimation();
                    progressContainer.setVisibility(View.INVISIBLE);
                    progressContainer
                            .startAnimation(AnimationUtils
                                    .loadAnimation(getApplicationContext(), R.anim.fade_in));

                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The tag and visibility are applied 400 ms after the fade-in starts,
                            // matching the delay in hideProgressOverlay.
                            progressContainer.setTag(R.id.ProgressAnimationSyncCode, View.VISIBLE);
                            progressContainer.setVisibility(View.VISIBLE);
                            progressContainer.invalidate();

                            if (worker != null) worker.run();

                            synchronized (waitQueue) {
                                waitQueue.poll();
                                waitQueue.notifyAll();
                            }
                        }
                    }, 400);

                }
            });
        }
    }


    private void switchToPlayerView()
    {
        // Tag 5 means the player screen is already up; the tag changes before any work so repeated
        // Playing reports return here.
        if ((int) getWindow().getDecorView().getTag() == 5) return;

        getWindow().getDecorView().setTag(5);
        transitioning = true;

        try {
            // As in switchToMainView, the overlay is hidden only when no download is running.
            if (!CacheUtils.getPlayerService().isDownloading())
                hideProgressOverlay(null);
        } catch (RemoteException exc) {
            exc.printStackTrace();
        }

    final RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlMain);
    runOnUiThread(new Runnable() {
    @Override
    public void run() {

        // On Lollipop and later the system bars are set to the player screen's darker colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setStatusBarColor(Color.parseColor("#000000"));
            window.setNavigationBarColor(Color.parseColor("#2e2e2e"));
        }

        final FrameLayout fl = (FrameLayout) rl.getParent();
        final RelativeLayout mainContainer = (RelativeLayout) inflater.inflate(R.layout.activity_main_new, null);
        final RelativeLayout rlShadow = new RelativeLayout(getApplicationContext());
        // Clearing fl also detaches the overlay and the loader, so the loader can move into the
        // shadow and the overlay can go back on top.
        fl.removeAllViews();
        fl.addView(mainContainer);
        fl.addView(rlShadow);
        // The loader now sits in the shadow container above the new player layout, so the
        // slide-out animation reveals the player beneath it.
        rlShadow.addView(rl);
        // The overlay is added last so it draws above both screens.
        fl.addView(progressContainer);


        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out_norepeat);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)progressContainer.findViewById(R.id.tvUpdaterMessage)).setTextColor(Color.WHITE);

                        final TextView tvPlayingBroadcast = (TextView) findViewById(R.id.tvPlayingBroadcast);
                        // Today's date, truncated the same way, is compared with lastPlayDate: an
                        // unequal value picks the "old" label and an equal one picks "today's".
                        Date today = (new Date()).convertToIstanbul().truncateToDay();
                        if (today.getValue().compareTo(lastPlayDate.getValue()) != 0) {
                            tvPlayingBroadcast.setText(getString(R.string.l_playingold));
                        } else
                            tvPlayingBroadcast.setText(getString(R.string.l_playingtodays));
                    }
                }, 50);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh handler starts with null view fields, so its first track change
                        // looks them up in the new player layout.
                        final PlaybackViewHandler playbackHandler = new PlaybackViewHandler();
                        try {
                            CacheUtils.getPlayerService().registerPlayerCallBack(new PlayerCallBack.PlayerCallBackStub() {
                                @Override
                                public void onProgress(int duration, int secondsLeft) {
                                    playbackHandler.onProgress((short) duration, secondsLeft);
                                }

                                @Override
                                public void onTrackChanged(CyveNixFileInfo currentTrackInfo, Date broadcastDate) {
                                    playbackHandler.onTrackChanged(currentTrackInfo, broadcastDate);
                                }
                            });

                        } catch (RemoteException exc) {
                            exc.printStackTrace();
                        }

                        transitioning = false;
                        // Removing the shadow container also removes the loader that has just slid
                        // out.
                        fl.removeView(rlShadow);
                        RelativeLayout btnMenu = (RelativeLayout) mainContainer.findViewById(R.id.rlMainMenuButton);
                        btnMenu.setVisibility(View.VISIBLE);
                        btnMenu.setOnClickListener(new MainMenuClickListener());
                        RelativeLayout btnMusicMenu = (RelativeLayout) mainContainer.findViewById(R.id.rlMusicMenuButton);
                        // After a music menu action the runnable redraws the stars for this
                        // handler's current track.
                        btnMusicMenu.setOnClickListener(new MusicActionMenu(MainNewActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                playbackHandler.updateRatingStars();
                            }
                        }));


                    }
                }, 50);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rlShadow.startAnimation(anim);
    }
});
    }

    @Override
    public void onBackPressed()
{
    // Back press keeps the default Activity behaviour.
    super.onBackPressed();
}

    @Override protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // The crash handler becomes the default for every thread of the process, not only this
    // activity.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

    // Window features must be requested before setContentView below, which is why this comes
    // first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    AppSettings.from(getApplicationContext()).updateLatestSuccessDate();
        (new NotificationHelper(getApplicationContext())).cancelError();

        // Both fonts load from assets here, so the track views always find them set.
        boldTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");

    inflater = getLayoutInflater();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setStatusBarColor(Color.parseColor("#f8ae08"));
        window.setNavigationBarColor(Color.parseColor("#fbca5b"));
    }

    setContentView(R.layout.activity_loader);

        // The overlay is inflated separately and added to the loader's parent so it can outlive
        // screen swaps; switchToPlayerView re-adds it to the top.
        progressContainer = (RelativeLayout)inflater.inflate(R.layout.compount_progress, null);
        // The overlay starts hidden (tag INVISIBLE) and the screen as the loader (tag 0). Both tags
        // are unboxed elsewhere and must be set before any service callback.
        progressContainer.setTag(R.id.ProgressAnimationSyncCode, View.INVISIBLE);
        ((ViewGroup)findViewById(R.id.rlMain).getParent()).addView(progressContainer);
        // The decor tag starts as 0, the loader screen, so the screen switches and the Stopped
        // branch can compare against it.
        getWindow().getDecorView().setTag(0);

        // Without a public key the menu is hidden, the overlay fades in, and its worker (on the UI
        // thread after the fade) shows the first-run text, then opens FirstRunActivity and
        // finishes 2000 ms later. With a key but no bound service, only the menu is hidden; a
        // later Stopped report or the loader swap shows it again.
        if (!AppSettings.from(getApplicationContext())
                .hasPublicKey()) {
        findViewById(R.id.rlMainMenuButton).setVisibility(View.INVISIBLE);

        showProgressOverlay(true, new Runnable()
        {
        @Override
        public void run() {
        setProgress(-1, getString(R.string.preparingforfirstrun), null);
        progressContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent firstRunActivity = new Intent(getApplicationContext(), FirstRunActivity.class);
                startActivity(firstRunActivity);
                finish();
            }
        }, 2000);
        }
        });
        }
        else if (CacheUtils.getPlayerService()
            == null)
        findViewById(R.id.rlMainMenuButton).setVisibility(View.INVISIBLE);

    }

    @Override
protected void onDestroy()
{
    // Teardown is left to the default; unbinding happens in onStop.
    super.onDestroy();
}

    @Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    // Only request code 10001 is handled; an empty result array, as for a cancelled request,
    // counts as a denial.
    switch (requestCode) {
        case 10001: {
            boolean permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }

            // The radio starts only when every permission was granted; otherwise the error dialog
            // finishes the activity when confirmed.
            if (grantResults.length > 0 && permissionGranted)
                initializeRadio();
            else
                MessageDialog.showMessageRes(this, R.string.c_error,
                        R.string.permissionrequired, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

            break;
        }
    }
}

    @Override protected void onStart()
{
    final AppSettings appSettings = new AppSettings(getApplicationContext());
    // Everything here needs the public key; without it onCreate has already sent the user to first
    // run.
    if (appSettings.hasPublicKey()) {
        // When the permissions are not yet granted this returns early, and radio setup waits for
        // onRequestPermissionsResult.
        if (!CacheUtils.requestPermissions(this, new String[]
                { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE } )) {
            super.onStart();
            return;
        }

        MobileAds.initialize(getApplicationContext(), getString(R.string.banner_ad_unit_id));

    // Runs on every start, because onStop unbinds the service each time.
    initializeRadio();

            // A rate time of 0 means no prompt was ever scheduled, so the first start schedules
            // one 5 days ahead; -1 turns the prompt off for good.
            if (appSettings.getRateTime() == 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 5);
                appSettings.setRateTime(calendar.getTime().getTime());
            } else if (appSettings.getRateTime() != -1
                    && appSettings.getRunCount() >= 20
                    && appSettings.getRateTime() <= (new java.util.Date()).getTime()) {
                // The prompt shows only after at least 20 runs and once the scheduled time has
                // passed; for example, a start 6 days after the first, with 20 runs counted, shows
                // it.
                ChoiceDialog.showChoiceDialog(MainNewActivity.this,
                        String.format(getResources().getString(R.string.rate), getResources().getString(R.string.app_name)),
                        String.format(getResources().getString(R.string.ratemessage), getResources().getString(R.string.app_name)),
                        ChoiceDialog.ButtonType.RateButtons, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing to rate turns the prompt off and opens the app's store
                                // page.
                                appSettings.setRateTime(-1);
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=club.cyvenix.mobile.android")));

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "later" button moves the prompt 2 days ahead.
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.DATE, 2);
                                appSettings.setRateTime(calendar.getTime().getTime());
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The third button turns the prompt off without opening anything.
                                appSettings.setRateTime(-1);
                            }
                        });
            }
    }

    super.onStart();
}

    @Override
public void onStop()
{
    // Unbinds with false on every stop; the next onStart binds again through initializeRadio.
    CacheUtils.unbindPlayerService(getApplicationContext(), false);
    super.onStop();
}

}
