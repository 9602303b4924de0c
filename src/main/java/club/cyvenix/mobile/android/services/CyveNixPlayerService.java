/*
 * Runs as an Android service that plays a day's broadcast schedule from cached track files,
 * downloads the files it lacks, and lets bound clients control it through an AIDL stub.
 * onStartCommand starts the local stream server and the call listener once, then starts the
 * upcoming thread, which runs a download pass and afterwards loops once a second. That loop waits
 * out the current track, posts favorite-track notices, and fetches a new playlist when the day's
 * list runs out. Each queued RadioPlayer carries its own listener that reports progress, applies
 * fades and cuts into the next player, and enqueues the following broadcast when a track starts.
 * The queue, state, playlist and notification list are shared by binder calls, the download and
 * upcoming threads and player callbacks. Separate threads and a timer raise or lower the music
 * stream volume for alarm start and fade-out.
 */
package club.cyvenix.mobile.android.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.aidl.PersonalPlayerCallBack;
import club.cyvenix.mobile.android.aidl.PlayerCallBack;
import club.cyvenix.mobile.android.aidl.ProcessCallBack;
import club.cyvenix.mobile.android.aidl.ServiceCallBack;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.database.DjMessageStore;
import club.cyvenix.mobile.android.database.FavoritesStore;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.objects.CrashHandler;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioPlayer;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.TrackInfo;
import club.cyvenix.mobile.android.objects.listeners.CacheListener;
import club.cyvenix.mobile.android.objects.listeners.ExtendedStartStopListener;
import club.cyvenix.mobile.android.objects.listeners.PlayerListener;
import club.cyvenix.mobile.android.objects.listeners.PositionListener;
import club.cyvenix.mobile.android.objects.listeners.StateChangeListener;
import club.cyvenix.mobile.android.receivers.HeadsetControlReceiver;
import club.cyvenix.mobile.android.receivers.MediaButtonCallback;
import club.cyvenix.mobile.android.responses.CommentResponse;
import club.cyvenix.mobile.android.responses.StringListResponse;
import club.cyvenix.mobile.android.services.controller.RadioController;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.utils.NotificationHelper;
import club.cyvenix.mobile.android.wear.WearSync;
import club.cyvenix.mobile.android.widget.MainWidget;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements RadioController through play, stop, getState, isPlaying and isPersonalPlayer; the
 * binder built in onCreate forwards each AIDL call to these methods or to the other public methods
 * below.
 */
public class CyveNixPlayerService extends Service implements RadioController {



	/**
	 * Android creates the service through this constructor; all setup happens later in onCreate
	 * and onStartCommand.
	 */
	public CyveNixPlayerService() {
	}

	/**
	 * Created in onCreate and handed out by onBind to every client that binds.
	 */
	private ICyveNixPlayerService.PlayerServiceStub binder;

	/**
	 * Stays null until the first onStartCommand; enqueueTrack builds every player's stream URI
	 * from it, so no track can be enqueued before that first start.
	 */
	private StreamServer streamServer = null;
	/**
	 * Radio by default. Player is set while a personal-player listener is registered. Alarm lasts
	 * until the first track's onStart, which switches back to Radio and fades the volume in.
	 */
	private PlaybackMode mode = PlaybackMode.Radio;
	/**
	 * Replaced by each download pass that gets a BroadcastDatabase from fetchBroadcast; play and
	 * the upcoming loop read it only after queueReady is true, which the download thread sets only
	 * after this assignment.
	 */
	private BroadcastDatabase playlist = null;
	/**
	 * Null until the first onStartCommand sets None; after that it changes only through setState.
	 */
	private RadioStates state;

	/**
	 * Set by the download thread once enough content is cached to play. play() does nothing while
	 * it is false, and the upcoming loop clears it before fetching a new playlist.
	 */
	private AtomicBoolean queueReady = new AtomicBoolean(false);
	/**
	 * Limits onReset to one call per registered state listener; setStateListener clears it, and
	 * each place that sends onReset sets it first.
	 */
	private AtomicBoolean stateNotified = new AtomicBoolean(false);
	/**
	 * Players in play order. In Radio mode the entry after a player is the one it transitions
	 * into; in Player mode only one entry is kept. Created in onCreate.
	 */
	private LinkedList<RadioPlayer> queue = null;
	/**
	 * Holds every posted result, including the foreground one, so cancelNotifications can find
	 * results by type; created lazily on first use.
	 */
	private LinkedList<NotificationHelper.NotificationResult> notifications = null;
	private AppSettings preferences = null;
	private NotificationHelper notificationHelper = null;
	private PhoneCallListener phoneListener = null;
	private TelephonyManager telephonyManager = null;
	/**
	 * Set in onCreate only on Lollipop and later, while audioManager and mediaButtonReceiver are
	 * set only below Lollipop; every use sits behind the same version check.
	 */
	private MediaSession mediaSession = null;
	private ComponentName mediaButtonReceiver = null;
	private AudioManager audioManager = null;
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

	/**
	 * Non-null while a download pass runs. The pass clears it at the end of its own run, and
	 * isDownloading and the upcoming loop read it.
	 */
	private Thread downloadThread = null;
	/**
	 * Receives download progress, the playlist date and errors. While it is null, errors become
	 * Error notifications instead.
	 */
	private PlayerListener statusListener = null;
	/**
	 * radioListener and playerListener are never both set: registering either one clears the other
	 * through the setters.
	 */
	private PositionListener radioListener = null;
	private ExtendedStartStopListener playerListener = null;
	/**
	 * Receives state changes and onReset, always posted through CacheUtils.submitTask rather than
	 * called directly.
	 */
	private StateChangeListener stateListener;

	/**
	 * The running fade-in; interrupting it makes the thread put back the volume it read before
	 * fading.
	 */
	private Thread fadeInThread = null;
	/**
	 * Scheduled by a finished fade-out to start a fade-in five minutes later; cancelled by
	 * cancelRestoreTimer and onDestroy.
	 */
	private Timer restoreTimer = null;
	private Thread fadeOutThread = null;

	/**
	 * Runs the download-and-wait loop. Only startUpcomingThread creates it, and only the thread's
	 * own catch block sets it back to null.
	 */
	private Thread upcomingThread;
	/**
	 * The single result passed to startForeground. A later result of the same type takes its
	 * place; results of other types are only shown.
	 */
	private NotificationHelper.NotificationResult foregroundNotification = null;

	/**
	 * Byte count of files finished in the current download run; reset to 0 before the run and
	 * raised by each onDownloaded callback, so progress reads as finished bytes plus the part of the
	 * current file.
	 */
	private static long downloadedBytes;

	/**
	 * Only the first notification, or one of the same type as the current foreground one, becomes
	 * the foreground notification; any other is handed to notifyResult. Every result is still kept
	 * in notifications so cancelNotifications can find it later, and a Broadcast result with file
	 * info also updates Wear and the widget. Synchronized with cancelNotifications: the download,
	 * upcoming and player threads all post and cancel.
	 */
	private synchronized void addNotification(NotificationHelper.NotificationResult result, CyveNixFileInfo info)
	{
		// A null result posts nothing and is not stored.
		if(result == null)
		{
			return;
		}
		// A same-type result calls startForeground again with the new id, so each percent update
		// of a Download notification replaces the foreground notification.
		if(this.foregroundNotification == null || (this.foregroundNotification != null
												&& this.foregroundNotification.getType() == result.getType()))
		{
			this.startForeground(result.getId(), result.getNotification());
			this.foregroundNotification = result;
		}
		else
		{
			this.notificationHelper.notifyResult(result);
		}
		if(this.notifications == null)
		{
			this.notifications = new LinkedList<>();
		}
		// Each update is stored as its own entry, so one download run leaves one entry per percent
		// step until cancelNotifications removes them.
		this.notifications.offer(result);

		if(info != null && result.getType() == NotificationHelper.NotificationType.Broadcast)
		{
			sendTrackInfo(info);
			updateWidgetPlaying(info);
		}
	}

	private synchronized void cancelNotifications(NotificationHelper.NotificationType type)
	{
		// When the foreground notification has this type, only that result is stopped and removed,
		// and the rest of the list is left as it is.
		if(this.foregroundNotification != null && this.foregroundNotification.getType() == type)
		{
			this.stopForeground(true);
			if(this.notifications != null)
			{
				this.notifications.remove(this.foregroundNotification);
			}
			this.foregroundNotification = null;
		}
		else if(this.notifications != null)
		{
			NotificationHelper.NotificationResult result;
			// Zero means no kept result has been seen yet. Example with [B, D1, D2, U], cancelling
			// type D: B is re-offered and its hash recorded, D1 and D2 are cancelled, U is
			// re-offered, then B comes round again and goes back to the head, leaving [B, U].
			int currentHash = 0;
			// rotate the queue once, dropping the notifications of the given type
			while(!this.notifications.isEmpty())
			{
				result = this.notifications.poll();
				if(result != null)
				{
					// The first kept notification marks the turn; it goes back to the head.
					if(currentHash == result.hashCode())
					{
						this.notifications.addFirst(result);
						break;
					}
					// Dropped results are cancelled in the helper and not offered back, so they
					// leave the list.
					if(result.getType() == type)
					{
						this.notificationHelper.cancelNotification(result.getId());
					}
					else
					{
						if(currentHash == 0)
						{
							currentHash = result.hashCode();
						}
						this.notifications.offer(result);
					}
				}
			}
		}
		// The widget is reset to its stopped layout after every cancel, whatever the type.
		this.updateWidgetStopped();
	}

	/**
	 * Accepts a name only if File.getName returns it unchanged, so "a/b" (name "b") is rejected.
	 * "." and ".." come back unchanged from getName, so they are rejected explicitly, as are null
	 * and empty.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Sends the track details to the paired watch; addNotification, for Broadcast results, and
	 * sendCurrentInfo use it.
	 */
	private void sendTrackInfo(CyveNixFileInfo info)
	{
		WearSync.sendTrackInfo(this.getApplicationContext(), info);
	}

	/**
	 * The previous state is captured before the field changes, because the listener runs later on
	 * a task. A call that keeps the same state is not reported to the listener but is still sent
	 * to Wear.
	 */
	private void setState(RadioStates newState)
	{
		final RadioStates previous = this.state;
		CacheUtils.submitTask(new Runnable()
		{
			@Override
			public void run()
			{
				// stateListener is read when the task runs, so a listener registered in between
				// gets this change.
				if(stateListener != null && previous != newState)
				{
					stateListener.onStateChanged(previous, newState);
				}
			}
		});

		this.state = newState;
		WearSync.sendRadioState(this.getApplicationContext(), this.state);
	}

	/**
	 * A null track turns Preparing into Stopped. Otherwise a RadioPlayer is built for the track
	 * and appended to the queue; streamServer must already be set, which onStartCommand does on first
	 * start.
	 */
	private void enqueueTrack(final TrackInfo track)
	{
		if(track == null)
		{
			if(this.state == RadioStates.Preparing)
			{
				this.setState(RadioStates.Stopped);
			}
		}
		else
		{
				// The DJ message refresh only happens while playing and online; the player is
				// built below either way.
				if(this.state == RadioStates.Playing && CacheUtils.isNetworkAvailable(this.getApplicationContext()))
				{
					// the DJ message of a track is refreshed at most once a day
					final String key = String.format("DJMessageLast_%s", track.getId());
					long last = this.preferences.getValue(key, Long.class);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(last);
					// Adds 24 hours to the stored fetch time; the fetch runs only if that moment
					// has passed. A fetch stored at 08:00 allows the next one from 08:00 the
					// following day.
					cal.add(Calendar.HOUR_OF_DAY, 24);
					if(cal.getTime().before(new Date().getValue()))
					{
						final String trackId = track.getId();
						CacheUtils.submitTask(new Runnable()
						{
							@Override
							public void run()
							{
								// The timestamp is written before the request, so a failed or
								// empty request still waits a full day before the next try.
								preferences.setValue(key, new Date().getValue().getTime());
								CommentResponse response = ServerApi.create(getApplicationContext()).fetchDjComment(trackId);
								if(!response.isFailed())
								{
									DjMessageStore messageStore = new DjMessageStore(getApplicationContext());
									// An empty or missing comment removes the stored message for
									// the track.
									if(response.getComment() == null || response.getComment().isEmpty())
									{
										messageStore.deleteDjMessage(trackId);
									}
									else
									{
										messageStore.saveDjMessage(trackId, response.getComment(), response.getDateTime().toNumber(false));
									}
								}
							}
						});
					}
				}
			// The listener below belongs to this one player, so its transitioned flag tracks only
			// this player's hand-over.
			RadioPlayer player = new RadioPlayer(this.getApplicationContext(),
					this.streamServer.getStreamUri(track.getId(), track.getStartTime()).toString(), track
					, new RadioPlayer.PlayerListener()
			{

				// Starts next once its start time is at or before now, where now is today's time
				// of day on current's date. For Fade the overlap length is end of current minus
				// start of next, in seconds: ending 12:00:10 with next at 12:00:00 gives 10, and
				// with 4 seconds left current is set to 4 * 100 / 10 = 40 before fading to 0.
				private void applyTransition(RadioPlayer current, RadioPlayer next, int secondsLeft)
				{
					int duration = 0;
					TrackInfo source = next.getSource();
					Date date = (new Date(current.getSource().getDate())).setTimeOfDayToNow();
					// A null start time never transitions. "Now" is taken on the current track's
					// date, so schedule times from that day compare directly against the time of
					// day.
					if(source.getStartTime() != null && source.getStartTime().getValue().compareTo(date.getValue()) <= 0)
					{
						// Set before the switch, so later progress ticks of this player report
						// nothing and never transition again.
						this.transitioned = true;
						switch(source.getTransition())
						{
							case Fade:
								duration = (int)(current.getSource().getEndTime().getValue().getTime() - source.getStartTime().getValue().getTime()) / 1000;
								if(duration > 0)
								{
									// When the overlap is zero or negative, the first fadeTo is
									// skipped and only the fade to 0 is applied.
									current.fadeTo(secondsLeft * 100 / duration, 0);
								}
								current.fadeTo(0, secondsLeft);
								next.playWhenReady();
								break;
							case Cut:
								// A Cut stops the outgoing player at once rather than fading it.
								current.stop();
								next.playWhenReady();
								break;
							case None:
								next.playWhenReady();
								break;
						}
					}
					else if(secondsLeft == 0)
					{
						// Only the last progress tick, with no seconds left, waits for the start time,
						// retrying every second on the calling thread; since onProgress is synchronized, later
						// progress calls for this listener wait meanwhile.
						try
						{
							Thread.sleep(1000);
							this.applyTransition(current, next, secondsLeft);
						}
						catch(InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
				}

				private boolean transitioned = false;
				@Override
				public void onTrackComplete(RadioPlayer player)
				{
					// The queue empties only after the last player completes. In Player mode the
					// personal listener then gets onStopped from stop() and onTrackFinished after
					// it.
					queue.remove(player);
					if(queue.isEmpty())
					{
						stop();
						if(mode == PlaybackMode.Player)
						{
							playerListener.onTrackFinished();
						}
					}
				}

				@Override
				public synchronized void onProgress(RadioPlayer player, int secondsLeft)
				{
					// get throws when there is no following entry; the catch leaves next null, so
					// the last queued player only reports progress.
					int index = queue.indexOf(player);
					RadioPlayer next = null;

					try
					{
						next = queue.get(index + 1);
					}
					catch(Exception ignored)
					{
					}

					// Progress goes to the listener of the current mode only until this player's
					// transition starts; Alarm mode reports to neither.
					if(player != null && !this.transitioned)
					{
						switch(mode)
						{
							case Radio:
								if(radioListener != null)
								{
									radioListener.onProgress(player.getInfo().getDuration(), secondsLeft);
								}
								break;
							case Player:
								if(playerListener != null)
								{
									playerListener.onProgress(player.getInfo().getDuration(), secondsLeft);
								}
								break;
						}
					}

					// Player mode never hands over automatically, since its queue keeps only one
					// player.
					if(next != null && !this.transitioned && (mode != PlaybackMode.Player))
					{
						this.applyTransition(player, next, secondsLeft);
					}
				}

				@Override
				public void onPlaybackError(final RadioPlayer player)
				{
					// Handled on a task so the player callback returns at once. An invalid player
					// stops the radio and reports StorageError; otherwise the same player is
					// prepared again, on each error that follows.
					CacheUtils.submitTask(new Runnable()
					{
						@Override
						public void run()
						{
							if(!player.isValid())
							{
								setState(RadioStates.Stopped);
								if(statusListener != null)
								{
									statusListener.onError(ErrorTypes.StorageError);
								}
								else
								{
									// The Error notification is used only while no status listener
									// is registered.
									addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error, getResources().getString(R.string.app_name),
											getResources().getString(ErrorTypes.getCode(ErrorTypes.StorageError)), null, null), null);
								}
							}
							else
							{
								player.prepare();
							}
						}
					});
				}

				@Override
				public void onPrepared(RadioPlayer player)
				{
					// Playback starts only while a play request is pending (Preparing) or in
					// Player mode. In Radio mode a prepared upcoming player waits for
					// applyTransition to call playWhenReady.
					if(state == RadioStates.Preparing || mode == PlaybackMode.Player)
					{
						player.playWhenReady();
					}
				}

				@Override
				public void onStopped(RadioPlayer player)
				{

				}

				@Override
				public void onStart(RadioPlayer player)
				{
					setState(RadioStates.Playing);
					// Alarm mode lasts for one start: the volume is then raised from 0 by
					// fadeInVolume.
					if(mode == PlaybackMode.Alarm)
					{
						mode = PlaybackMode.Radio;
						fadeInVolume();
					}
					RadioPlayer previous = null;
					RadioPlayer next = null;
					int index = 0;
					// Start volumes for fades are set only outside Player mode. A player that
					// follows another fades in; a first player whose successor fades in starts
					// already part-faded.
					if(mode != PlaybackMode.Player)
					{
						index = queue.indexOf(player);

						try
						{
							previous = queue.get(index - 1);
						}
						catch(Exception ignored)
						{
						}
						try
						{
							next = queue.get(index + 1);
						}
						catch(Exception ignored)
						{
						}
						if(previous != null)
						{
							if(player.getSource().getTransition() == TrackInfo.TransitionType.Fade)
							{
								Date date = (new Date(player.getSource().getDate())).setTimeOfDayToNow();
								TrackInfo previousSource = previous.getSource();
								int diff = (int) (previousSource.getEndTime().getValue().getTime() - date.getValue().getTime()) / 1000;
								if(diff < 0)
								{
									diff = 0;
								}
								long offset = player.getSource().getStartTime().getValue().getTime();
								int duration = (int)(previousSource.getEndTime().getValue().getTime() - offset) / 1000;
								if(duration > 0)
								{
									// Example: the previous track ends 12:00:10 and this one
									// starts 12:00:00; at 12:00:04 diff is 6 and duration is 10,
									// so volume is set to 100 - 60 = 40 and rises to 100 over 6
									// seconds.
									player.fadeTo(100 - diff  * 100 / duration, 0);
								}
								player.fadeTo(100, diff);
							}
						}
						else if(next != null && next.getSource().getTransition() == TrackInfo.TransitionType.Fade)
						{
							Date date = (new Date(player.getSource().getDate())).setTimeOfDayToNow();
							TrackInfo nextSource = next.getSource();
							int diff = (int) (player.getSource().getEndTime().getValue().getTime() - date.getValue().getTime()) / 1000;
							if(diff < 0)
							{
								diff = 0;
							}
							long offset = nextSource.getStartTime().getValue().getTime();
							int duration = (int)(player.getSource().getEndTime().getValue().getTime() - offset) / 1000;
							if(duration > 0)
							{
								player.fadeTo(diff * 100 / duration, 0);
							}
							player.fadeTo(0, diff);
						}
					}
					final CyveNixFileInfo info = CacheUtils.readFileInfo(getApplicationContext(), player.getSource().getId());
					// The track id is passed as extra data of the Broadcast notification;
					// addNotification also pushes the info to Wear and the widget.
					addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this
							,NotificationHelper.NotificationType.Broadcast
							,info.getTitle(), info.getArtist(), "", new Object[]{player.getSource().getId()}), info);
					final Date date = player.getSource().getStartTime();
					// The listener call is posted as a task, so onStart does not wait on a remote
					// client; the mode is read when the task runs.
					CacheUtils.submitTask(new Runnable()
					{
						@Override
						public void run()
						{
							switch(mode)
							{
								case Radio:
									if(radioListener != null)
									{
										radioListener.onTrackChanged(info, date);
									}
									break;
								case Player:
									if(playerListener != null)
									{
										playerListener.onTrackChanged(info, date);
									}
									break;
							}
						}
					});
					// Each start in Radio mode enqueues the broadcast after it, so the next player
					// already exists before the current one ends; a null result ends the chain.
					if(mode != PlaybackMode.Player)
					{
						TrackInfo trackInfo = playlist.getNextBroadcast();
						if(trackInfo != null)
						{
							enqueueTrack(trackInfo);
						}
					}
				}
			});
			// The player is appended after its listener is built; the listener finds it and its
			// neighbours in the queue by identity.
			this.queue.offer(player);
		}
	}

	/**
	 * Only element 0 is enqueued; later tracks join one by one as each track starts. An empty or
	 * null list turns Preparing back into Stopped.
	 */
	private void handleTracks(TrackInfo[] trackInfos)
	{
		if(trackInfos == null || trackInfos.length == 0)
		{
			if(this.state == RadioStates.Preparing)
			{
				this.setState(RadioStates.Stopped);
			}
		}
		else
		{
			this.enqueueTrack(trackInfos[0]);
		}
	}

	/**
	 * Rebuilds the full widget layout for every MainWidget instance, so both click intents are set
	 * again each time. Both PendingIntents use request code 0 but differ by action, so they stay
	 * distinct.
	 */
	private void updateWidgetPlaying(CyveNixFileInfo info)
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), MainWidget.class));
		Intent playIntent = new Intent(this.getApplicationContext(), MainWidget.class);
		playIntent.setAction(MainWidget.START_PLAYING);
		Intent stopIntent = new Intent(this.getApplicationContext(), MainWidget.class);
		stopIntent.setAction(MainWidget.STOP_PLAYING);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_main);
		PendingIntent playPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, playIntent, 0);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, stopIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.rlNotPlaying, playPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.rlPlaying, stopPendingIntent);
		remoteViews.setViewVisibility(R.id.rlNotPlaying, View.GONE);
		remoteViews.setViewVisibility(R.id.rlPlaying, View.VISIBLE);
		remoteViews.setTextViewText(R.id.tvTitleName, info.getTitle());
		remoteViews.setTextViewText(R.id.tvArtistName, info.getArtist());
		// Artwork is decoded at widget size; when no bitmap results, the built-in logo is shown
		// instead.
		Bitmap bitmap = CacheUtils.decodeScaledBitmap(info.getArtwork(), CacheUtils.getArtworkSize(this.getApplicationContext(), true));
		if(bitmap != null)
		{
			remoteViews.setImageViewBitmap(R.id.ivAlbumArt, bitmap);
		}
		else
		{
			remoteViews.setImageViewResource(R.id.ivAlbumArt, R.drawable.offlineradiologowitouttext);
		}

		widgetManager.updateAppWidget(ids, remoteViews);
	}

	/**
	 * Does nothing while a pass is running. updatePlaylist is handed to fetchBroadcast.
	 */
	private void startDownloadThread(final boolean updatePlaylist)
	{
		if(!this.isDownloading())
		{
			this.downloadThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					TrackInfo trackInfo;
					ServerApi api = new ServerApi(getApplicationContext());
					TrackInfo firstTrack = null;
					long contentSize = 0;
					// Error notifications from earlier passes are removed at the start of every
					// pass.
					CyveNixPlayerService.this.cancelNotifications(NotificationHelper.NotificationType.Error);

					try
					{
						// deleted files are requested from the server at most once a day
						long last = preferences.getValue("LastTrashRequest", Long.class).longValue();
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(last);
						cal.add(Calendar.HOUR_OF_DAY, 24);
						if(cal.getTime().before(new Date().getValue()))
						{
							preferences.setValue("LastTrashRequest", new Date().getValue().getTime());
							// The trash request runs on a separate task, so the playlist download
							// does not wait for it.
							CacheUtils.submitTask(new Runnable()
							{
								@Override
								public void run()
								{
									StringListResponse response = api.fetchTrash();
									if(!response.isFailed())
									{
										for(String trackId: response.getStrings())
										{
											// Server ids with a path part, or "." or "..", are
											// skipped before any path is built from them.
											if(!isPlainFileName(trackId))
											{
												continue;
											}
											File file = CacheUtils.getTrackFile(getApplicationContext(), trackId);
											if(file.exists())
											{
												file.delete();
											}
											// For each deleted track, the audio file and two
											// images, "<id>.jpg" and "<id>_e.jpg" in folder 1, are
											// removed when present.
											file = new File(preferences.getFolder(1), String.format("%s.jpg", trackId));
											if(file.exists())
											{
												file.delete();
											}
											file = new File(preferences.getFolder(1), String.format("%s_e.jpg", trackId));
											if(file.exists())
											{
												file.delete();
											}
										}
									}
								}
							});
						}
						// The result is either an ErrorTypes value or a BroadcastDatabase. Any
						// other object is thrown and ends as ApplicationError in the generic
						// catch.
						Object response = api.fetchBroadcast(updatePlaylist);
						if(!(response instanceof ErrorTypes))
						{
							if(response instanceof BroadcastDatabase)
							{
								playlist = (BroadcastDatabase) response;
								if(statusListener != null)
								{
									statusListener.onDateChanged(playlist.getDate());
								}
							}
							else
							{
								throw new Exception();
							}
							// Tracks go into this list in download order, so the files due soonest
							// come first. DownloadItem equality by file id keeps each id once.
							LinkedList<DownloadItem> fileDownloads = new LinkedList<DownloadItem>();
							TrackInfo[] tracks = playlist.getBroadcastsOfDay();
							File file;
							DownloadItem downloadItem;
							// collect the missing files from the current track to the end of the day
							if(tracks != null && tracks.length > 0)
							{
								firstTrack = tracks[0];
								// The first track is counted before the cursor moves; if the
								// cursor returns it again, the contains check drops the repeat.
								playlist.getBroadcastCursor().loadFromSecond(firstTrack.getStartOffset());
								trackInfo = firstTrack;
								do
								{
									if(trackInfo != null)
									{
										file = CacheUtils.getTrackFile(getApplicationContext(), trackInfo.getId());
										downloadItem = new DownloadItem(trackInfo.getId(), trackInfo.getStartTime(), trackInfo.isInCloud());
										// A missing file has length 0, so it is queued unless its
										// download size is 0. A file whose length differs in
										// either direction is downloaded again.
										if(file.length() != trackInfo.getDownloadSize() && !fileDownloads.contains(downloadItem))
										{
											fileDownloads.offer(downloadItem);
											contentSize += trackInfo.getDownloadSize();
										}
									}
									trackInfo = playlist.getBroadcastCursor().nextBroadcast();
								} while(trackInfo != null);
								playlist.getBroadcastCursor().close();
							}
							// then from the start of the day up to the current track
							playlist.getBroadcastCursor().loadFromSecond(0);
							do
							{
								trackInfo = playlist.getBroadcastCursor().nextBroadcast();
								if(trackInfo != null)
								{
									// The second pass stops at the track whose start offset
									// matches the first track's; with no first track it reads the
									// whole day.
									if(firstTrack != null && trackInfo.getStartOffset() == firstTrack.getStartOffset())
									{
										break;
									}
									file = CacheUtils.getTrackFile(getApplicationContext(), trackInfo.getId());
									downloadItem = new DownloadItem(trackInfo.getId(), trackInfo.getStartTime(), trackInfo.isInCloud());
									if(file.length() != trackInfo.getDownloadSize() && !fileDownloads.contains(downloadItem))
									{
										fileDownloads.offer(downloadItem);
										contentSize += trackInfo.getDownloadSize();
									}
								}
							} while(trackInfo != null);
							playlist.getBroadcastCursor().close();

							// check free space, cleaning the cache once if it is not enough
							boolean enoughSpace;
							try
							{
								StatFs statFs = new StatFs(preferences.getFolder(0).getAbsolutePath());
								boolean cacheCleaned = false;
								long freeSpace;
								// Bytes freed by the cleaning; contentSize stays the progress total.
								long freedBytes = 0;
								while(true)
								{
									// Older APIs lack the long getters. Casting the block size to
									// long first keeps the product from overflowing int; for
									// example, 4096 bytes times 1,000,000 blocks is about 4.1e9.
									if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
									{
										freeSpace = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
									}
									else
									{
										freeSpace = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
									}
									// Example: 500 MB needed, 300 MB free, and the prune frees 250
									// MB; 500 - 250 = 250 fits, so the loop ends. If the prune
									// frees only 100 MB, cacheCleaned is set and the next pass
									// breaks, so the cache is pruned at most once.
									if(cacheCleaned || contentSize - freedBytes <= freeSpace)
									{
										break;
									}
									freedBytes += CacheUtils.pruneUnusedCache(getApplicationContext(), playlist);
									if(contentSize - freedBytes <= freeSpace)
									{
										break;
									}
									cacheCleaned = true;
								}
								enoughSpace = contentSize - freedBytes <= freeSpace;
							}
							catch(Exception ex)
							{
								// With root type 100 the failure is rethrown and reported as
								// ApplicationError instead of StorageError.
								if(preferences.getRootType() == 100)
								{
									throw new Exception();
								}
								if(statusListener != null)
								{
									statusListener.onError(ErrorTypes.StorageError);
								}
								else
								{
									addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error,
											getResources().getString(R.string.app_name),
											getResources().getString(ErrorTypes.getCode(ErrorTypes.StorageError)), null, null), null);
								}
								return;
							}
							if(!enoughSpace)
							{
								if(statusListener != null)
								{
									statusListener.onError(ErrorTypes.NotEnoughSpace);
								}
								else
								{
									addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error,
											getResources().getString(R.string.app_name),
											getResources().getString(ErrorTypes.getCode(ErrorTypes.NotEnoughSpace)), null, null), null);
								}
							}
							else
							{
								boolean downloadFailed = false;
								// With nothing to download, the queue is ready at once and a
								// registered state listener gets a single onReset.
								if(fileDownloads.size() == 0)
								{
									queueReady.set(true);
									if(stateListener != null && !stateNotified.get())
									{
										stateNotified.set(true);
										CacheUtils.submitTask(new Runnable()
										{
											@Override
											public void run()
											{
												stateListener.onReset();
											}
										});
									}
								}
								else if(!CacheUtils.isMobileDataConnected(getApplicationContext())
										|| preferences.isUseWifiAndMobile() || preferences.getAlarmTime() != 0)
								{
									addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Download
											, getResources().getString(R.string.app_name)
											, getResources().getString(R.string.contentupdating), null, new Object[]{0, 0, true}), null);
									DjMessageStore messageStore = new DjMessageStore(getApplicationContext());
									CyveNixPlayerService.downloadedBytes = 0;
									while(fileDownloads.peek() != null)
									{
										DownloadItem item = fileDownloads.remove();
										// Total bytes of the run, captured for the progress
										// callback; downloadedBytes carries the finished part
										// across files.
										final long bytesTotal = contentSize;
										if(!api.downloadContent(item.getFileId(), item.isPinned(), new CacheListener()
										{
											private int lastPercent = -1;
											@Override
											public boolean onBytesWritten(long bytesRead)
											{
												// Example: 30 MB finished of 100 MB total, with 5 MB
												// of the current file written, gives 35. A
												// notification is posted only when the percent
												// changes, and lastPercent starts again for each
												// file.
												int percent = (int)(100f * (CyveNixPlayerService.downloadedBytes + bytesRead) / bytesTotal);
												if(this.lastPercent != percent)
												{
													this.lastPercent = percent;
													addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this
															, NotificationHelper.NotificationType.Download
															, getResources().getString(R.string.app_name)
															, String.format(getResources().getString(R.string.contentdownloading), percent), null
															, new Object[]{100, percent, false}), null);
												}
												if(statusListener != null)
												{
													statusListener.onProgress(CyveNixPlayerService.downloadedBytes + bytesRead, bytesTotal);
												}
												// playback may start once the file is due in 15 minutes or later
												Calendar calendar = Calendar.getInstance();
												calendar.setTime((new Date()).convertToIstanbul().getValue());
												calendar.add(Calendar.MINUTE, 15);
												// Example: at 10:00 a file starting 10:20 makes the
												// queue ready, because the files downloaded before
												// it are due sooner; a file starting 10:10 does not.
												if(!queueReady.get() && calendar.getTime().compareTo(item.getDate().getValue()) <= 0)
												{
													queueReady.set(true);
													if(stateListener != null && !stateNotified.get())
													{
														stateNotified.set(true);
														CacheUtils.submitTask(new Runnable()
														{
															@Override
															public void run()
															{
																stateListener.onReset();
															}
														});
													}
												}
												// Returns false once the download thread has been
												// interrupted; a failed download then leads to the
												// interrupt check below.
												return !downloadThread.isInterrupted();
											}

											@Override
											public void onDownloaded(long size)
											{
												// Runs on the download thread after each file: adds
												// its size to the run's total, then refreshes that
												// track's DJ message at once, without the daily
												// limit used in enqueueTrack.
												CyveNixPlayerService.downloadedBytes += size;
												CommentResponse response = api.fetchDjComment(item.getFileId());
												if(!response.isFailed())
												{
													if (response.getComment() == null || response.getComment().isEmpty())
													{
														messageStore.deleteDjMessage(item.getFileId());
													}
													else
													{
														messageStore.saveDjMessage(item.getFileId(), response.getComment(), response.getDateTime().toNumber(false));
													}
												}
											}
										}))
										{
											// A failure during an interrupt turns into UserCancel
											// through the InterruptedException catch.
											if(downloadThread.isInterrupted())
											{
												throw new InterruptedException();
											}
											else if(preferences.isRetryOnFail())
											{
												// The failed item goes back to the head, so it is
												// retried before any other file.
												fileDownloads.addFirst(item);
												if(statusListener != null)
												{
													statusListener.onProgress(CyveNixPlayerService.downloadedBytes, contentSize);
												}
												// The condition reduces to: no network, or on mobile
												// data while mobile use is not allowed. It is
												// checked once a minute, and an interrupt during the
												// sleep ends the pass as UserCancel.
												while(!CacheUtils.isNetworkAvailable(getApplicationContext()) || ((CacheUtils.isMobileDataConnected(getApplicationContext())
														&& (!CacheUtils.isMobileDataConnected(getApplicationContext()) || !preferences.isUseWifiAndMobile()))))
												{
													Thread.sleep(60000);
												}
											}
											else
											{
												// Without retry, the remaining files are abandoned
												// after a ConnectionError.
												downloadFailed = true;
												if(statusListener != null)
												{
													statusListener.onError(ErrorTypes.ConnectionError);
												}
												else
												{
													addNotification(notificationHelper.createNotificationFromResources(CyveNixPlayerService.this
															, NotificationHelper.NotificationType.Error, R.string.app_name
															, R.string.c_ConnectionError), null);
												}
												break;
											}
										}
									}
									// The queue is marked ready after the loop ends, also when it
									// ended on a failed download.
									if(!queueReady.get())
									{
										queueReady.set(true);
										if(stateListener != null && !stateNotified.get())
										{
											stateNotified.set(true);
											CacheUtils.submitTask(new Runnable()
											{
												@Override
												public void run()
												{
													stateListener.onReset();
												}
											});
										}
									}
								}
								else if(statusListener != null)
								{
									statusListener.onError(ErrorTypes.MobileNetwork);
								}
								else
								{
									addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error,
											getResources().getString(R.string.app_name),
											getResources().getString(ErrorTypes.getCode(ErrorTypes.MobileNetwork)), null, null), null);
								}
								// onComplete follows every outcome of the enough-space branch
								// except a failed download, including the mobile-network error.
								if(!downloadFailed && statusListener != null)
								{
									statusListener.onComplete();
								}
							}
						}
						else
						{
							if(statusListener != null)
							{
								statusListener.onError((ErrorTypes) response);
							}
							else
							{
								addNotification(notificationHelper.createNotificationFromResources(CyveNixPlayerService.this
										, NotificationHelper.NotificationType.Error
										, R.string.app_name, ErrorTypes.getCode((ErrorTypes) response)), null);
							}
						}
					}
					catch(InterruptedException ex)
					{
						if(statusListener != null)
						{
							statusListener.onError(ErrorTypes.UserCancel);
						}
						else
						{
							addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error,
									getResources().getString(R.string.app_name),
									getResources().getString(ErrorTypes.getCode(ErrorTypes.UserCancel)), null, null), null);
						}
					}
					catch(Exception ex)
					{
						if(statusListener != null)
						{
							statusListener.onError(ErrorTypes.ApplicationError);
						}
						else
						{
							addNotification(notificationHelper.buildNotification(CyveNixPlayerService.this, NotificationHelper.NotificationType.Error,
									getResources().getString(R.string.app_name),
									getResources().getString(ErrorTypes.getCode(ErrorTypes.ApplicationError)), null, null), null);
						}
					}
					// Runs after the try and both catch blocks: removes download progress
					// notifications and clears the field, so isDownloading turns false and a new
					// pass can start.
					cancelNotifications(NotificationHelper.NotificationType.Download);
					downloadThread = null;
				}
			});
			this.downloadThread.start();
		}
	}

	/**
	 * A null listener returns to Radio mode. Otherwise the radio listener is cleared, Player mode
	 * is set, the queue is cut down to the playing item, and that item is reported to the new
	 * listener at once.
	 */
	public void setPlayerListener(ExtendedStartStopListener listener)
	{
		this.playerListener = listener;
		if(this.playerListener == null)
		{
			this.mode = PlaybackMode.Radio;
		}
		else
		{
			this.setRadioListener(null);
			this.mode = PlaybackMode.Player;
			// While Preparing no player plays yet: the listener gets the track from onStart.
			RadioPlayer item = this.getPlayingItem();
			if(item != null)
			{
				this.queue.clear();
				this.queue.offer(item);
				this.playerListener.onTrackChanged(item.getInfo(), item.getSource().getStartTime());
			}
		}
	}

	/**
	 * A non-null listener clears the personal listener, which puts the mode back to Radio, and is
	 * told the playing track at once.
	 */
	public void setRadioListener(PositionListener listener)
	{
		this.radioListener = listener;
		if(this.radioListener != null)
		{
			this.setPlayerListener(null);
			RadioPlayer item = this.getPlayingItem();
			if(item != null)
			{
				this.radioListener.onTrackChanged(item.getInfo(), item.getSource().getStartTime());
			}
		}
	}

	/**
	 * A newly registered listener gets the current playlist date right away when a playlist is
	 * loaded.
	 */
	public void setStatusListener(PlayerListener listener)
	{
		this.statusListener = listener;
		if(this.statusListener != null && this.playlist != null)
		{
			this.statusListener.onDateChanged(this.playlist.getDate());
		}
	}

	/**
	 * The listener first gets the current state as an unchanged pair, posted as a task. If the
	 * queue is already ready it gets onReset. Otherwise, when no download runs, the upcoming
	 * thread is restarted, which starts a new download pass.
	 */
	public void setStateListener(StateChangeListener listener)
	{
		this.stateListener = listener;

		this.stateNotified.set(false);
		CacheUtils.submitTask(new Runnable()
		{
			@Override
			public void run()
			{
				if(stateListener != null)
				{
					stateListener.onStateChanged(state, state);
				}
			}
		});
		if(this.queueReady.get())
		{
			this.stateNotified.set(true);
			CacheUtils.submitTask(new Runnable()
			{
				@Override
				public void run()
				{
					if(stateListener != null)
					{
						stateListener.onReset();
					}
				}
			});
		}
		else if(this.stateListener != null && !this.isDownloading())
		{
            // stopUpcomingThread blocks the calling binder thread until the old loop has ended and
            // cleared its field, so startUpcomingThread creates a fresh thread.
            this.stopUpcomingThread();
            this.startUpcomingThread();
		}
	}

	/**
	 * Stops current playback and enqueues the file as a one-off track starting now, with no
	 * transition. onPrepared starts it in Player mode; the state here is never Preparing.
	 */
	public void playFile(String trackId)
	{
		if(this.isPlaying())
		{
			this.stop();
		}
		CyveNixFileInfo info = CacheUtils.readFileInfo(this.getApplicationContext(), trackId);
		if(info != null && !info.getId().isEmpty())
		{
			// The start offset is seconds since midnight in Istanbul time plus one. For example,
			// 14:30:05 gives 52205 + 1 = 52206.
			Date date = (new Date()).convertToIstanbul();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date.getValue());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			this.enqueueTrack(new TrackInfo(info.getId()
					,TrackInfo.TrackKind.Music.toString(), date
					,(int)((date.getValue().getTime() - calendar.getTime().getTime()) / 1000) + 1
					,info.getDuration(), TrackInfo.TransitionType.None.toString(), 0L, info.getChart(), info.getRating()
					,"00000000-0000-0000-0000-000000000000", 0));
		}
	}

	/**
	 * Below Lollipop, the media-button receiver is registered and music focus is requested; on a
	 * permanent focus loss both are done again. On Lollipop and later only the session's active
	 * flag changes.
	 */
	public void setMediaSessionActive(boolean isActive)
	{
		if(isActive)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				this.audioManager.registerMediaButtonEventReceiver(this.mediaButtonReceiver);
				this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
				{
					@Override
					public void onAudioFocusChange(int focusChange)
					{
						if(focusChange == AudioManager.AUDIOFOCUS_LOSS)
						{
							audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
							audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						}
					}
				};
				this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_MUSIC
						, AudioManager.AUDIOFOCUS_GAIN);
			}
			else
			{
				this.mediaSession.setActive(true);
			}
		}
		else
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				this.audioManager.abandonAudioFocus(this.audioFocusListener);
				this.audioManager.unregisterMediaButtonEventReceiver(this.mediaButtonReceiver);
			}
			else
			{
				this.mediaSession.setActive(false);
			}
		}

	}

	/**
	 * false always sets Radio, also when Player mode was active.
	 */
	public void setAlarmMode(boolean isAlarm)
	{
		this.mode = isAlarm ? PlaybackMode.Alarm : PlaybackMode.Radio;
	}

	/**
	 * An interrupted thread counts as not downloading, though the field stays set until the thread
	 * finishes.
	 */
	public boolean isDownloading()
	{
		return (this.downloadThread != null && !this.downloadThread.isInterrupted());
	}

	@Override
	public RadioStates getState()
	{
		return this.state;
	}

	/**
	 * The interrupted fade-in thread puts back the volume it read before fading.
	 */
	public void cancelFadeIn()
	{
		if(this.fadeInThread != null)
		{
			this.fadeInThread.interrupt();
			this.fadeInThread = null;
		}
	}

	/**
	 * Lowers the music volume to 10% of maximum in 20 steps of 100 ms, about 2 seconds, then
	 * schedules a fade-in after five minutes. An interrupt restores the starting volume instead.
	 */
	public void fadeOutVolume()
	{
		this.cancelFadeIn();
		if(this.fadeOutThread != null)
		{
			this.fadeOutThread.interrupt();
			this.fadeOutThread = null;
		}
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int restore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		this.fadeOutThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Example: maximum 15 and current 12 give a floor of 1 (int of 1.5) and steps of
				// 0.55. A volume already at or below the floor stops after the first step.
				int minVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.1f);
				float minus = (restore - minVolume) / 20f;
				float current = restore * 1f;
				boolean interrupted;

				while(true)
				{
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) current, 0);
					interrupted = true;
					try
					{
						Thread.sleep(100);
						current -= minus;
						if(current > minVolume)
						{
							continue;
						}
						interrupted = false;
					}
					catch(Exception ignored)
					{
					}
					break;
				}

				if(!interrupted)
				{
					// After a completed fade the restore timer replaces any pending one; the later
					// fadeInVolume ramps up to 70% of maximum, not to the earlier volume.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, minVolume, 0);
					cancelRestoreTimer();
					restoreTimer = new Timer();
					restoreTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							fadeInVolume();
						}
					}, 1000 * 60 * 5); // fade back in after 5 minutes
				}
				else
				{
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0);
				}
			}
		});
		this.fadeOutThread.start();
	}

	public void cancelRestoreTimer()
	{
		if(this.restoreTimer != null)
		{
			this.restoreTimer.cancel();
			this.restoreTimer = null;
		}
	}

	/**
	 * Sends the playing track's details to Wear, or only the state when nothing plays.
	 */
	public void sendCurrentInfo()
	{
		RadioPlayer item = this.getPlayingItem();
		if(item != null)
		{
			this.sendTrackInfo(item.getInfo());
		}
		else
		{
			WearSync.sendRadioState(this.getApplicationContext(), this.state);
		}
	}

	/**
	 * Refreshes the widget only when a player is playing; otherwise the widget is left unchanged.
	 */
	public void updateWidgetCurrent()
	{
		RadioPlayer item = this.getPlayingItem();
		if(item != null)
		{
			this.updateWidgetPlaying(item.getInfo());
		}
	}

	/**
	 * Acts only when the queue is ready, nothing plays, and no stop is in progress. Preparing is
	 * what lets onPrepared start the first player.
	 */
	@Override
	public synchronized void play()
	{
		if(this.queueReady.get() && !this.isPlaying() && this.state != RadioStates.Stopping)
		{
			this.setState(RadioStates.Preparing);
			this.handleTracks(this.playlist.getBroadcastsOfDay());
		}
	}

	/**
	 * The Stopping state makes nested calls, such as onTrackComplete during the stop, return at
	 * once. In Player mode the personal listener's onStopped is called at the end.
	 */
	@Override
	public synchronized void stop()
	{
		if(this.state != RadioStates.Stopping)
		{
			this.setState(RadioStates.Stopping);
			if(this.fadeInThread != null)
			{
				this.fadeInThread.interrupt();
				this.fadeInThread = null;
			}
			// Each queued player is stopped in queue order until the queue is empty.
			while(!this.queue.isEmpty())
			{
				RadioPlayer item = this.queue.poll();
				if(item != null)
				{
					item.stop();
				}
			}
			this.cancelNotifications(NotificationHelper.NotificationType.Broadcast);
			this.setState(RadioStates.Stopped);
			if(this.mode == PlaybackMode.Player)
			{
				this.playerListener.onStopped();
			}
		}
	}

	/**
	 * Preparing and Playing count as playing before any player starts; otherwise any queued player
	 * that reports playing does.
	 */
	@Override
	public boolean isPlaying()
	{
		if(this.state == RadioStates.Preparing || this.state == RadioStates.Playing)
		{
			return true;
		}
		for(RadioPlayer item: this.queue)
		{
			if(item != null && item.isPlaying())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isPersonalPlayer()
	{
		return (this.mode == PlaybackMode.Player);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Uncaught exceptions from every thread of the process go to the crash handler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this.getApplicationContext()));
		CacheUtils.controlPlayerService(this.getApplication(), CacheUtils.ServiceAction.NoAction, null);
		this.queue = new LinkedList<>();
		this.preferences = new AppSettings(this.getApplicationContext());
		this.notificationHelper = new NotificationHelper(this.getApplicationContext());
		this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			this.audioManager =(AudioManager) getSystemService(AUDIO_SERVICE);
			this.mediaButtonReceiver = new ComponentName(this.getApplicationContext(), HeadsetControlReceiver.class);
		}
		else
		{
			// Button events go to MediaButtonCallback. The playback state is set once to
			// STATE_PLAYING with play and pause actions and is not updated here.
			this.mediaSession = new MediaSession(this.getApplicationContext(), this.getPackageName());
			this.mediaSession.setCallback(new MediaButtonCallback(this));
			this.mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
			this.mediaSession.setPlaybackState((new PlaybackState.Builder()).setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
					| PlaybackState.ACTION_PAUSE).setState(PlaybackState.STATE_PLAYING, -1, 0).build());
		}
		// Whether the session or receiver starts active follows the default-player setting.
		this.setMediaSessionActive(preferences.isDefaultPlayer());

		// Each register method wraps the AIDL callback in a local listener that catches
		// RemoteException, so a client that is gone only logs a stack trace; passing null
		// unregisters.
		this.binder = new ICyveNixPlayerService.PlayerServiceStub()
		{
			@Override
			public void stopUpcomingThread()
			{
				CyveNixPlayerService.this.stopUpcomingThread();
			}

			@Override
			public void registerPersonalCallBack(final PersonalPlayerCallBack callBack)
			{
				if(callBack == null)
				{
					setPlayerListener(null);
				}
				else
				{
					setPlayerListener(new ExtendedStartStopListener()
					{
						@Override
						public void onStopped()
						{
							try
							{
								callBack.onStopped();
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onTrackChanged(CyveNixFileInfo info, Date date)
						{
							try
							{
								callBack.onFileChanged(info, date);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onProgress(short duration, int secondsLeft)
						{
							try
							{
								callBack.onProgress(duration, secondsLeft);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onTrackFinished()
						{
							try
							{
								callBack.onTrackFinished();
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void registerPlayerCallBack(final PlayerCallBack callBack)
			{
				if(callBack == null)
				{
					setRadioListener(null);
				}
				else
				{
					setRadioListener(new PositionListener()
					{
						@Override
						public void onTrackChanged(CyveNixFileInfo info, Date date)
						{
							try
							{
								callBack.onTrackChanged(info, date);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onProgress(short duration, int secondsLeft)
						{
							try
							{
								callBack.onProgress(duration, secondsLeft);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void registerProcessCallBack(final ProcessCallBack callBack)
			{
				if(callBack == null)
				{
					setStatusListener(null);
				}
				else
				{
					setStatusListener(new PlayerListener()
					{
						@Override
						public void onComplete()
						{
							try
							{
								callBack.onFinished();
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onProgress(long value, long maximum)
						{
							try
							{
								callBack.onProgress(value, maximum);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onDateChanged(Date date)
						{
							try
							{
								// The date of a loaded playlist reaches the client as onResult.
								callBack.onResult(date);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onError(ErrorTypes errorType)
						{
							try
							{
								callBack.onError(errorType);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void registerServiceCallBack(final ServiceCallBack callBack)
			{
				if(callBack == null)
				{
					setStateListener(null);
				}
				else
				{
					setStateListener(new StateChangeListener()
					{

						@Override
						public void onReset()
						{
							try
							{
								// onReset reaches the client as onStopped.
								callBack.onStopped();
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}

						@Override
						public void onStateChanged(RadioStates oldState, RadioStates newState)
						{
							try
							{
								callBack.onStateChanged(oldState, newState);
							}
							catch(RemoteException ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void setSourcePath(String trackId)
			{
				playFile(trackId);
			}

			@Override
			public void setMediaSessionActive(boolean isActive)
			{
				CyveNixPlayerService.this.setMediaSessionActive(isActive);
			}

			@Override
			public void setAlarmMode(boolean isAlarm)
			{
				CyveNixPlayerService.this.setAlarmMode(isAlarm);
			}

			@Override
			public boolean isDownloading()
			{
				return CyveNixPlayerService.this.isDownloading();
			}

			@Override
			public RadioStates getRadioStates()
			{
				return getState();
			}

			@Override
			public void cancelFadeIn()
			{
				CyveNixPlayerService.this.cancelFadeIn();
			}

			@Override
			public void fadeOutVolume()
			{
				CyveNixPlayerService.this.fadeOutVolume();
			}

			@Override
			public void cancelRestoreTimer()
			{
				CyveNixPlayerService.this.cancelRestoreTimer();
			}

			@Override
			public void sendCurrentInfo()
			{
				CyveNixPlayerService.this.sendCurrentInfo();
			}

			@Override
			public void updateWidgetCurrent()
			{
				CyveNixPlayerService.this.updateWidgetCurrent();
			}

			@Override
			public void play()
			{
				CyveNixPlayerService.this.play();
			}

			@Override
			public void stop()
			{
				CyveNixPlayerService.this.stop();
			}

			@Override
			public boolean isPlaying()
			{
				return CyveNixPlayerService.this.isPlaying();
			}

			@Override
			public boolean isPersonalPlayer()
			{
				return CyveNixPlayerService.this.isPersonalPlayer();
			}
		};
	}

	/**
	 * Interrupts and waits for the thread to end; the thread interrupts a running download and
	 * clears its own field in its catch block, so a start right after this makes a new thread.
	 */
	public void stopUpcomingThread()
	{
		Thread thread = this.upcomingThread;
		if(thread != null)
		{
			thread.interrupt();
			try
			{
				// Blocks until the thread has ended, including its catch block.
				thread.join();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Shows the play button and hides the loading indicator; the click intents are set again
	 * because the whole layout is replaced.
	 */
	private void updateWidgetStopped()
	{
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), MainWidget.class));
		Intent playIntent = new Intent(this.getApplicationContext(), MainWidget.class);
		playIntent.setAction(MainWidget.START_PLAYING);
		Intent stopIntent = new Intent(this.getApplicationContext(), MainWidget.class);
		stopIntent.setAction(MainWidget.STOP_PLAYING);
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_main);
		PendingIntent playPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, playIntent, 0);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, stopIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.rlNotPlaying, playPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.rlPlaying, stopPendingIntent);
		remoteViews.setViewVisibility(R.id.rlPlaying, View.GONE);
		remoteViews.setViewVisibility(R.id.rlNotPlaying, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.ivWidgetPlay, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.pbWidgetLoading, View.GONE);

		widgetManager.updateAppWidget(ids, remoteViews);
	}

	/**
	 * Returns the first queued player that reports playing, or null.
	 */
	private RadioPlayer getPlayingItem()
	{
		RadioPlayer item = null;
		Iterator<RadioPlayer> iterator = this.queue.iterator();
		boolean foundItem = false;

		while(iterator.hasNext() && !foundItem)
		{
			item = iterator.next();
			if(item != null && item.isPlaying())
			{
				foundItem = true;
			}
		}
		return foundItem ? item : null;
	}

	/**
	 * Creates the loop only when none exists; each later onStartCommand finds it running and does
	 * nothing.
	 */
	private void startUpcomingThread()
	{
		if(this.upcomingThread == null)
		{
			this.upcomingThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					int waitTime = 0;
					boolean sleeping = false;
					FavoritesStore favoritesStore = new FavoritesStore(getApplicationContext());

					try
					{
						// Starts a pass unless one runs, then waits for whichever pass is running.
						startDownloadThread(false);
						// A run that has already ended has cleared the field: nothing to wait for.
						Thread download = downloadThread;
						if(download != null)
						{
							download.join();
						}
						TrackInfo[] items;
						TrackInfo nextItem;
						NotificationHelper.NotificationResult result;
						CyveNixFileInfo info;
						while(true)
						{
							if(queueReady.get())
							{
								items = playlist.getBroadcastsOfDay();
								if(items != null && items.length > 0)
								{
									// A null next broadcast means the loaded day has no more
									// tracks.
									nextItem = playlist.getNextBroadcast();
									if(nextItem == null)
									{
										if(preferences.isAutoUpdate())
										{
											sleeping = false;
											// queueReady is cleared before the new playlist
											// download, so play() does nothing until that pass
											// marks the queue ready again.
											queueReady.set(false);
											startDownloadThread(true);
											download = downloadThread;
											if(download != null)
											{
												download.join();
											}
											if(queueReady.get())
											{
												// Marks that the next item must be enqueued by this
												// loop, because onStart found no following broadcast
												// in the old playlist and the chain stopped.
												sleeping = true;
											}
										}
									}
									else
									{
										if(sleeping)
										{
											sleeping = false;
											if(isPlaying())
											{
												enqueueTrack(nextItem);
											}
										}
										// Favorite-track notices are shown only while nothing
										// plays.
										if(preferences.isNotifyNextSong() && !isPlaying() && favoritesStore.isFavorite(nextItem.getId()))
										{
											info = CacheUtils.readFileInfo(getApplicationContext(), nextItem.getId());
											result = notificationHelper.buildNotification(CyveNixPlayerService.this
													,NotificationHelper.NotificationType.UpcomingMusic
													,getString(R.string.upcomingmusic)
													,String.format("%s\n%s", info.getTitle(), info.getArtist())
													,String.format("%s\n%s", info.getTitle(), info.getArtist())
													,new Object[]{nextItem.getId()});
											addNotification(result, null);
										}
										// wait until the current track ends
										TrackInfo firstTrack = items[0];
										Date date = (new Date(playlist.getDate())).setTimeOfDayToNow().convertToIstanbul();
										// items[0] is taken as the current track. Example: it ends
										// 15:04:00 and now is 15:00:00, so the loop sleeps 239
										// seconds, one second before the end.
										long diff = firstTrack.getEndTime().getValue().getTime() - date.getValue().getTime() - 1000;
										if(diff > 0)
										{
											Thread.sleep(diff);
										}
										cancelNotifications(NotificationHelper.NotificationType.UpcomingMusic);

									}
								}
								// The idle counter resets whenever the queue is ready.
								waitTime = 0;
							}
							else
							{
								// From the 61st straight second without a ready queue, the service
								// asks to stop each second while no state listener is registered.
								if(++waitTime > 60)
								{
									if(stateListener == null)
									{
										stopSelf();
									}
								}
							}
							Thread.sleep(1000);
						}
					}
					catch(InterruptedException ex)
					{
						if(isDownloading())
						{
							downloadThread.interrupt();
						}
						cancelNotifications(NotificationHelper.NotificationType.UpcomingMusic);
						upcomingThread = null;

					}
				}
			});
			this.upcomingThread.setDaemon(true);
			this.upcomingThread.start();
		}
	}

	/**
	 * Sets the music volume to 0 at once, then raises it by one step per second to 70% of maximum
	 * over about 60 seconds. Example: maximum 15 gives a target of 10 and steps of about 0.167.
	 */
	private void fadeInVolume()
	{
		this.cancelFadeIn();
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int restore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		this.fadeInThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int maxVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7f);
				float plus = maxVolume / 60f;
				float current = 0f;
				boolean interrupted;

				while(true)
				{
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) current, 0);
					interrupted = true;
					try
					{
						Thread.sleep(1000);
						current += plus;
						if(current < maxVolume)
						{
							continue;
						}
						interrupted = false;
					}
					catch(Exception ignored)
					{
					}
					break;
				}
				if(!interrupted)
				{
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
				}
				else
				{
					// An interrupt puts back the volume read before the drop to 0.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0);
				}
			}
		});
		this.fadeInThread.start();
	}

	@Override
	public void onDestroy()
	{
		// Playback stops first, then the upcoming loop is joined, before the notifications of each
		// type are cancelled.
		this.stop();
		this.stopUpcomingThread();
		this.cancelNotifications(NotificationHelper.NotificationType.Error);
		this.cancelNotifications(NotificationHelper.NotificationType.Download);
		this.cancelNotifications(NotificationHelper.NotificationType.Broadcast);
		this.cancelNotifications(NotificationHelper.NotificationType.UpcomingMusic);
		if(this.phoneListener != null && this.telephonyManager != null)
		{
			// The call-state listener is unregistered before the service goes away.
			this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		// A volume restore still pending would change the volume after the service is gone.
		this.cancelRestoreTimer();
		// The stream server of the first start closes its socket; a new service makes its own.
		if(this.streamServer != null)
		{
			try
			{
				this.streamServer.stop();
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The session exists only on Lollipop and later, so it is released only there.
			this.mediaSession.release();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Any setup failure is written to the crash log and the start still returns START_STICKY.
		try
		{
			// A null streamServer marks the first start: the stream server and call listener are set
			// up once, before any track is enqueued.
			if(this.streamServer == null)
			{
				this.state = RadioStates.None;
				this.streamServer = new StreamServer(this.getApplicationContext());
				this.streamServer.start(null, null);
				this.phoneListener = new PhoneCallListener(this);
				this.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

			}
			// Called on every start; startUpcomingThread keeps it to one running loop.
			this.startUpcomingThread();
		}
		catch(Exception ex)
		{
			CacheUtils.writeCrashLog(this.getApplicationContext(), ex);
		}
		return START_STICKY;
	}

	/**
	 * Alarm differs from Radio only until the first track starts; Player turns off automatic
	 * transitions and chaining.
	 */
	private enum PlaybackMode
	{
		Radio,
		Alarm,
		Player
	}

	/**
	 * One file to download, with the start time used for the 15-minute readiness check and the
	 * cloud flag passed to downloadContent.
	 */
	private static class DownloadItem
	{
		public DownloadItem(String fileId, Date date, boolean isPinned)
		{
			this.fileId = fileId;
			this.date = date;
			this.pinned = isPinned;

			// The hash is the sum of Character.getNumericValue over the id, so equal ids always
			// get equal hashes. Example: "ab-1" gives 10 + 11 - 1 + 1 = 21.
			this.hash = 0;
			if(this.fileId != null)
			{
				for(int i = 0; i < this.fileId.length(); i++)
				{
					this.hash += Character.getNumericValue(this.fileId.charAt(i));
				}
			}
		}

		private String fileId;
		public String getFileId()
		{
			return this.fileId;
		}

		private Date date;
		public Date getDate()
		{
			return this.date;
		}

		private boolean pinned;
		public boolean isPinned()
		{
			return this.pinned;
		}

		@Override
		public boolean equals(Object o)
		{
			// Anything that is not a DownloadItem yields a null id and so compares unequal; the
			// date and pinned flag play no part.
			String itemId = (o instanceof DownloadItem) ? ((DownloadItem) o).getFileId() : null;
			return this.fileId.equals(itemId);
		}

		private int hash;
		@Override
		public int hashCode()
		{
			return this.hash;
		}
	}
}
