/*
 * Shows the personal player screen: a filterable list of cached tracks plus the playing track's
 * title, artist, album art, progress bar and star rating, all driven by callbacks from the player
 * service that CacheUtils holds. onCreate wires the views, binds the in-app billing service and
 * uses the player date stored in AppSettings to decide whether to load the track list or show the
 * payment panel. startLoading fills PlaylistAdapter on a worker thread and hands each file to the
 * UI thread. Service callbacks go to PlaybackController, whose stop fade-out and track-change
 * handling share animLock so that a new track waits until the old one has cleared. Purchases come
 * back through onActivityResult, are checked against the stored payload and then reported to
 * ServerApi.
 */
package club.cyvenix.mobile.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.database.BroadcastDatabase;
import club.cyvenix.mobile.android.menus.MusicActionMenu;
import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.objects.RadioStates;
import club.cyvenix.mobile.android.objects.PlaylistAdapter;
import club.cyvenix.mobile.android.objects.listeners.ExtendedStartStopListener;
import club.cyvenix.mobile.android.objects.listeners.FileInfoListener;
import club.cyvenix.mobile.android.objects.listeners.FileInfoProvider;
import club.cyvenix.mobile.android.aidl.PersonalPlayerCallBack;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.utils.ChoiceDialog;
import club.cyvenix.mobile.android.utils.MessageDialog;
import club.cyvenix.mobile.android.views.RadioAlbumArtView;

import com.android.vending.billing.IInAppBillingService;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class PersonalPlayerActivity extends Activity {

	// <editor-fold defaultstate="collapsed" desc="Field declarations">
	private RelativeLayout header;
	/**
	 * Its click listener is swapped at runtime: MenuPopup while nothing plays, MusicActionMenu
	 * after onTrackChanged.
	 */
	private RelativeLayout musicMenuButton;
	/**
	 * The tag of this view holds the CyveNixFileInfo of the playing track, or null after a stop.
	 * The list click handler, the adapter's now-playing provider and the global layout listener
	 * all read it as "the current track".
	 */
	private RadioAlbumArtView albumArt;

	private TextView titleView, artistView;

	private LinearLayout ratingLayout;
	private ProgressBar progressBar;

	private EditText filterEdit;
	private TextView totalTrackView;

	private ListView trackList;
	private PlaylistAdapter trackAdapter;
	private RelativeLayout loadingLayout;

	private Typeface titleTypeface;
	private Typeface artistTypeface;

	/**
	 * Set true only in onCreate, for a first run or a stored date that has not passed.
	 * startLoading does nothing while it is false, and onDestroy stops playback only when it is
	 * true.
	 */
	private boolean paywallActive = false;
	private IInAppBillingService billingService = null;
	/**
	 * Keeps billingService in step with the binding made in onCreate; the action button checks it
	 * for null before starting a purchase.
	 */
	private ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			PersonalPlayerActivity.this.billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PersonalPlayerActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	// </editor-fold>

	private class PlaybackController implements ExtendedStartStopListener {
		/**
		 * Set by onTrackChanged and cleared by onStopped; updateRating does nothing while it is
		 * null.
		 */
		private CyveNixFileInfo currentFile = null;

		/**
		 * Tags every star child with the file id and its 1-based level, resets each star to empty,
		 * then animates stars in one by one, 75 ms apart. A saved rating wins over the argument.
		 * For example, a saved rating of 3 flashes stars 1 to 3 yellow at 75, 150 and 225 ms.
		 */
		private void updateRating(int updatedAdmirationLevel) {
			if (currentFile != null) {
				ratingLayout.clearAnimation();
				ratingLayout.setVisibility(View.VISIBLE);

				for (int i = 0; i < ratingLayout.getChildCount(); i++) {
					ratingLayout.getChildAt(i).setTag(R.id.FileID, currentFile.getId());
					ratingLayout.getChildAt(i).setTag(R.id.Admiration, i + 1);
					ratingLayout.getChildAt(i).setBackgroundResource(R.drawable.ic_star_gray_empty);

					ratingLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Saves the clicked level for the file, then repaints the first five
							// stars filled up to that level. For example, tag 3 turns children 0
							// to 2 yellow and 3 to 4 empty. The service is then asked to send its
							// current info again.
							AppSettings.from(getApplicationContext()).setTrackRating((String) v.getTag(R.id.FileID), (int) v.getTag(R.id.Admiration));

							for (int i = 0; i < 5; i++) {
								if (i < (int) v.getTag(R.id.Admiration)) {
									ratingLayout.getChildAt(i).setBackgroundResource(R.drawable.ic_star_yellow);
								} else {
									ratingLayout.getChildAt(i).setBackgroundResource(R.drawable.ic_star_gray_empty);
								}
							}

							try {
								if (CacheUtils.getPlayerService() != null) {
									CacheUtils.getPlayerService().sendCurrentInfo();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
				}

				AppSettings appSettings = new AppSettings(getApplicationContext());
				// A saved rating of 0, or no saved rating (-1) together with an argument of 0,
				// means "unrated": the first getMaxRating stars flash gray instead of yellow.
				if ((updatedAdmirationLevel == 0 && appSettings.getTrackRating(currentFile.getId()) == -1) || appSettings.getTrackRating(currentFile.getId()) == 0) {
					for (int i = 0; i < currentFile.getMaxRating(); i++) {
						ratingLayout.getChildAt(i).postDelayed(new BackgroundFlasher(ratingLayout.getChildAt(i), R.drawable.ic_star_gray), (i + 1) * (75));
					}
				} else {
					int adm = appSettings.getTrackRating(currentFile.getId());
					// -1 from storage means nothing is saved for this file, so the level passed
					// in, such as the file info's own rating, is used.
					if (adm == -1) {
						adm = updatedAdmirationLevel;
					}

					for (int i = 0; i < adm; i++) {
						ratingLayout.getChildAt(i).postDelayed(new BackgroundFlasher(ratingLayout.getChildAt(i), R.drawable.ic_star_yellow), (i + 1) * (75));
					}
				}
			}
		}

		/**
		 * Non-null from the moment the delayed fade-out starts until its end callback notifies and
		 * clears it. onTrackChanged waits on it, so the new track's text is not wiped by the old
		 * fade-out. It is volatile because the waiting thread and the UI thread both read and
		 * write it.
		 */
		private volatile Object animLock = null;
		/**
		 * Delays the fade-out by 1000 ms after a stop; onTrackChanged cancels it, so a new track
		 * arriving within that second skips the fade-out entirely.
		 */
		private Timer timer = null;

		@Override
		public void onStopped() {
			currentFile = null;

			// Only one pending fade-out may exist, so any earlier timer is cancelled before a new
			// one is scheduled.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The lock is created on the UI thread before the animation starts, so
							// a track change arriving from here on blocks until the fade-out has
							// finished.
							if (animLock == null) {
								animLock = new Object();
							}

							// With no track loaded, the menu button goes back to the plain popup
							// with refresh and quit.
							musicMenuButton.setOnClickListener(new MenuPopup());

							Animation fadeOut = AnimationUtils.loadAnimation(PersonalPlayerActivity.this.getApplicationContext(), R.anim.fade_out_650);
							fadeOut.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Clearing the tag makes the list click handler and the
									// adapter's provider see no current track.
									albumArt.setTag(null);
									albumArt.clearImage();

									titleView.setText("");
									artistView.setText("");
									ratingLayout.setVisibility(View.INVISIBLE);
									progressBar.setVisibility(View.INVISIBLE);

									// Release the thread waiting for the next track
									albumArt.postDelayed(
											new Runnable() {
												@Override
												public void run() {
													// notify has to be called while holding the monitor.
													// Setting the field to null afterwards is what ends
													// the waiting loop in onTrackChanged, because that
													// loop compares the field with the lock it captured.
													synchronized (animLock) {
														try {
															animLock.notify();
														} catch (Exception e) {
															e.printStackTrace();
														}
														animLock = null;
													}
												}
											},
											50
									);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});

							titleView.startAnimation(fadeOut);
							artistView.startAnimation(fadeOut);
							ratingLayout.startAnimation(fadeOut);
							progressBar.startAnimation(fadeOut);
						}
					});
				}
			}, 1000);
		}

		@Override
		public void onProgress(final short duration, final int secondsLeft) {
			// Shows elapsed seconds against the maximum set in onTrackChanged. For example, a
			// duration of 240 with 90 seconds left gives 150.
			progressBar.setProgress(duration - secondsLeft);
		}

		@Override
		public void onTrackChanged(final CyveNixFileInfo info, Date start) {
			// Cancelling here keeps a stop that came just before from fading out the new track a
			// second later.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			currentFile = info;

			// Waits until the fade-out releases the lock, unless it has already done so
			Object lock = animLock;
			if (lock != null) {
				synchronized (lock) {
					try {
						// The loop checks the field instead of waiting once. This covers spurious
						// wakeups and a release that lands between reading the field and calling
						// wait: once the fade-out sets animLock to null, the loop exits. The wait
						// blocks the calling thread, while the release comes from a runnable on
						// the UI thread.
						while (animLock == lock) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Animation titleAnimation = AnimationUtils.loadAnimation(PersonalPlayerActivity.this.getApplicationContext(), R.anim.slide_up);
					Animation artistAnimation = AnimationUtils.loadAnimation(PersonalPlayerActivity.this.getApplicationContext(), R.anim.slide_down);

					titleAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The text is replaced 500 ms into the slide, so the change happens
							// partway through the movement instead of before it starts.
							titleView.postDelayed(new Runnable() {
								@Override
								public void run() {
									titleView.setText(info.getTitle());
								}
							}, 500);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

					artistAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							artistView.postDelayed(new Runnable() {
								@Override
								public void run() {
									artistView.setText(info.getArtist());
								}
							}, 500);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

					titleView.startAnimation(titleAnimation);
					artistView.startAnimation(artistAnimation);

					albumArt.setVisibility(View.VISIBLE);
					// Setting the tag and requesting a layout fires the global layout listener
					// from onCreate, which loads the artwork when the file id has changed.
					albumArt.setTag(info);
					albumArt.requestLayout();

					// The maximum is the track duration, so onProgress can report elapsed seconds
					// directly.
					progressBar.setMax(info.getDuration());
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);

					// The action menu gets a runnable that reloads the stars through
					// updateRating(0), which reads the saved rating.
					musicMenuButton.setOnClickListener(new MusicActionMenu(PersonalPlayerActivity.this, new Runnable() {
						@Override
						public void run() {
							PlaybackController.this.updateRating(0);
						}
					}));

					PlaybackController.this.updateRating(info.getRating());

					// Only rows currently on screen exist as children. The row whose FileID tag
					// matches gets the pause icon and a Playing tag; if the track's row is
					// scrolled out of view, no row is marked.
					for (int i = 0; i < trackList.getChildCount(); i++) {
						View child = trackList.getChildAt(i);

						if (child.getTag(R.id.FileID).equals(info.getId())) {
							ImageView img = (ImageView) child.findViewById(R.id.ivMediaButton);
							img.setImageResource(android.R.drawable.ic_media_pause);
							child.setTag(R.id.Playing, true);

							break;
						}
					}
				}
			});
		}

		@Override
		public void onTrackFinished() {
			// Finds the row tagged Playing among the visible children and resets its icon, then
			// clicks the next row after it that is VISIBLE, which plays that track. For example,
			// with rows A playing, B gone and C visible, C is clicked. If the playing row is the
			// last one, or no row is tagged, nothing is started.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (trackList != null) {
						boolean foundFirst = false;

						for (int i = 0; i < trackList.getChildCount(); i++) {
							View child = trackList.getChildAt(i);

							if (foundFirst) {
								if (child.getVisibility() == View.VISIBLE) {
									child.performClick();
									return;
								} else {
									continue;
								}
							}

							if (child.getTag(R.id.Playing) == null || !(child.getTag(R.id.Playing) instanceof Boolean) || !((boolean) child.getTag(R.id.Playing))) {
								continue;
							}

							ImageView img = (ImageView) child.findViewById(R.id.ivMediaButton);
							img.setImageResource(android.R.drawable.ic_media_play);

							foundFirst = true;
						}
					}
				}
			});
		}
	}

	/**
	 * Builds a fresh popup on every click; the dismiss listener sets popupWindow back to null, so
	 * each click shows at most this one window.
	 */
	private class MenuPopup implements View.OnClickListener {
		private PopupWindow popupWindow = null;
		private LayoutInflater inflater = getLayoutInflater();

		public MenuPopup() {
		}

		@Override
		public void onClick(View view) {
			// Inflate the menu view from xml
			final View menu = inflater.inflate(R.layout.compount_musicactionbutton_personalmenu, null);

			// Prepare the submenus
			LinearLayout titleMain = (LinearLayout)menu.findViewById(R.id.llTitleMain);

			// Prepare the buttons
			FrameLayout refreshTitles = (FrameLayout) titleMain.findViewById(R.id.flRefreshTitles);
			refreshTitles.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// startLoading empties and reloads the adapter. The filter text is cleared
					// while loading is true, so SearchWatcher ignores it until onReady reapplies
					// it.
					startLoading();
					filterEdit.setText("");
					totalTrackView.setText("");

					popupWindow.dismiss();
				}
			});

			FrameLayout quitPP = (FrameLayout) titleMain.findViewById(R.id.flQuitFromPP);
			quitPP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Goes through onBackPressed, so a playing track still triggers the
					// confirmation dialog before closing.
					onBackPressed();

					popupWindow.dismiss();
				}
			});

			// Prepare the popup window
			popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable(PersonalPlayerActivity.this.getResources(), ""));
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					popupWindow = null;
				}
			});

			// Show the dialog as a popup
			popupWindow.setAnimationStyle(R.style.MainMenuPopupAnimation);
			// Shown full screen from the top of the activity's root view, using the popup
			// animation style set above.
			popupWindow.showAtLocation(PersonalPlayerActivity.this.getWindow().getDecorView().getRootView(), Gravity.TOP, 0, 0);
		}
	}

	/**
	 * Only afterTextChanged reacts; every edit refilters the adapter with the lower-cased text.
	 */
	private class SearchWatcher implements TextWatcher {

		public SearchWatcher() {
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Ignored during a load so a partial list is not filtered; onReady triggers this again
			// once all files are in.
			if (trackList != null && !loading && trackAdapter != null) {
				trackAdapter.filter(editable.toString().toLowerCase());

				if (trackList.getChildCount() > 0) {
					// Hides the bottom border of the last visible row so the list does not end
					// with a divider.
					trackList.getChildAt(trackList.getChildCount() - 1).findViewById(R.id.rlBottomBorder).setVisibility(View.INVISIBLE);
				}
				// Shows the number of tracks that match the filter, not the total cached.
				totalTrackView.setText(String.valueOf(trackAdapter.getCount()));
			}
		}
	}

	/**
	 * Plays the scale_out_10 animation on a view and swaps its background 100 ms after the
	 * animation starts, so the new image appears during the scale. updateRating posts these with
	 * staggered delays to animate stars one after another.
	 */
	private class BackgroundFlasher implements Runnable {
		private View target;
		private int resourceId;
		private Animation animation;

		public BackgroundFlasher(View target, int resourceId) {
			this.target = target;
			this.resourceId = resourceId;

			animation = AnimationUtils.loadAnimation(PersonalPlayerActivity.this.getApplicationContext(), R.anim.scale_out_10);
		}

		@Override
		public void run() {
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					target.postDelayed(new Runnable() {
						@Override
						public void run() {
							target.setBackgroundResource(resourceId);
						}
					}, 100);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			target.startAnimation(animation);
		}
	}

	/**
	 * True from startLoading until onReady runs on the UI thread. It blocks a second load and
	 * keeps SearchWatcher from filtering half-loaded data.
	 */
	private boolean loading = false;

	/**
	 * A fresh random UUID for each buy request; onActivityResult rejects a purchase whose
	 * developerPayload differs from it.
	 */
	private String purchasePayload = null;

	/**
	 * Kept so onDestroy can interrupt a load still in progress; onReady clears it.
	 */
	private Thread loadThread = null;

	/**
	 * Does nothing unless the paywall check in onCreate allowed the player and no load is already
	 * running.
	 */
	private void startLoading() {
		if (paywallActive && !loading) {
			loading = true;

			paymentLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);

			loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The list is emptied first, so a refresh replaces tracks instead of adding
					// duplicates.
					trackAdapter.clearItems();

					CacheUtils.loadCachedFiles(
							PersonalPlayerActivity.this.getApplicationContext(),
							new FileInfoListener() {
								// A new listener is created for each load, so the running total
								// starts at zero every time.
								private int count = 0;

								@Override
								public void onReady() {
									PersonalPlayerActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Sorting waits until every file has arrived. Setting
											// the filter to its own text then fires SearchWatcher
											// with loading false, which applies the current filter
											// and shows the final count.
											trackAdapter.sortItems();
											loading = false;

											// Trigger plain update
											filterEdit.setText(filterEdit.getText());
											loadThread = null;
										}
									});
								}

								@Override
								public void onFileLoaded(final CyveNixFileInfo info) {
									PersonalPlayerActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// The loading panel is swapped for the list only when
											// a first file arrives; with no cached files it stays
											// visible.
											loadingLayout.setVisibility(View.GONE);
											trackList.setVisibility(View.VISIBLE);

											trackAdapter.addItem(info);
											totalTrackView.setText(String.valueOf(++count));
										}
									});
								}
							}
					);
				}
			});

			loadThread.start();
		}
	}

        // Stuff for the annoying payment
	private RelativeLayout paymentLayout;
	private TextView messageView;
	private Button actionButton;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the one passed to startIntentSenderForResult by the action button's
		// purchase thread.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1001:
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

					try {
						final JSONObject jo = new JSONObject(purchaseData);

						// Only purchaseState 0 with the same payload generated for this buy is
						// accepted; anything else, or unparsable JSON (caught below), shows the
						// error dialog.
						int response = jo.getInt("purchaseState");
						if (response != 0 || !purchasePayload.equals(jo.getString("developerPayload"))) {
							MessageDialog.showMessageRes(this, R.string.c_error, R.string.c_paymenterror_google, null);
							return;
						}

						// Reporting to the server runs off the UI thread because ServerApi does
						// network work.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Up to five attempts. The first one whose result isDone saves
									// the purchase date as a positive player date, hides the
									// payment panel, starts loading and clears stored broadcast
									// data for the date.
									for (int maxAttempts = 5; maxAttempts > 0; maxAttempts--) {
										if (ServerApi.create(PersonalPlayerActivity.this.getApplicationContext()).sendPayment(
												jo.getString("developerPayload"),
												jo.getString("orderId"),
												jo.getString("productId"),
												jo.getLong("purchaseTime"),
												jo.getString("purchaseToken")
										).isDone()) {
											AppSettings.from(PersonalPlayerActivity.this.getApplicationContext())
													.setHolyPlayer(
															new Date(new java.util.Date(jo.getLong("purchaseTime"))).toNumber(true)
													);

											PersonalPlayerActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													paymentLayout.setVisibility(View.GONE);
													Toast.makeText(PersonalPlayerActivity.this.getApplicationContext(), R.string.c_paymentdone_welcome, Toast.LENGTH_LONG).show();

													startLoading();

													new BroadcastDatabase(PersonalPlayerActivity.this.getApplication(), null, true).deleteForDate();
												}
											});

											return;
										}
									}

									// Reached only after all five attempts failed to report the
									// payment.
									MessageDialog.showMessageRes(PersonalPlayerActivity.this, R.string.c_error, R.string.c_paymenterror, null);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
					} catch (Exception ex) {
						MessageDialog.showMessageRes(this, R.string.c_error, R.string.c_paymenterror_google, null);
					}
					break;

				default:
			}
		} else {
			// A result other than RESULT_OK for the purchase request only shows a toast; nothing
			// is stored.
			switch (requestCode) {
				case 1001:
					Toast.makeText(getApplicationContext(), R.string.c_purchasefail, Toast.LENGTH_LONG).show();
					break;

				default:
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Asks for confirmation only while the player runs and the service reports Playing.
			// Otherwise, and if the service call throws, the screen closes at once through
			// onDestroy, which calls finish itself.
			if (paywallActive && CacheUtils.getPlayerService().getRadioStates() == RadioStates.Playing) {
				ChoiceDialog.showChoiceRes(this, R.string.c_question, R.string.closeholyplayerdialogmessage, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						PersonalPlayerActivity.this.onDestroy();
					}
				}, null, null);
			} else {
				this.onDestroy();
			}
		} catch (RemoteException ex) {
			this.onDestroy();
		}
	}

	/**
	 * Prevents the release work in onDestroy from running twice. onDestroy can be called by
	 * onBackPressed and then again by the system after finish.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a player service there is nothing to control, so the screen closes before any
		// view or binding is set up.
		if (CacheUtils.getPlayerService() == null) {
			Toast.makeText(this.getApplicationContext(), R.string.c_pp_unavailable, Toast.LENGTH_LONG).show();
			// Nothing is bound yet, so onDestroy has nothing to release
			destroyed = true;
			PersonalPlayerActivity.this.finish();
			return;
		}

		// <editor-fold defaultstate="collapsed" desc="Initialization">
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		titleTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Bold.ttf");
		artistTypeface = Typeface.createFromAsset(getAssets(), "Sansation_Regular.ttf");

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Bound early so billingService is usually ready by the time the user presses the purchase
		// button.
		bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="Controls initialization">
		setContentView(R.layout.activity_personalplayer);

		musicMenuButton = (RelativeLayout) findViewById(R.id.rlMusicMenuButton);
		musicMenuButton.setOnClickListener(new MenuPopup());

		albumArt = (RadioAlbumArtView) findViewById(R.id.ivAlbumArt);
		albumArt.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				private String lastFileId = null;

				@Override
				public void onGlobalLayout() {
					Object tag = albumArt.getTag();
					if (tag instanceof CyveNixFileInfo) {
						CyveNixFileInfo fInfo = (CyveNixFileInfo) tag;

						// Loads artwork only when the tagged file id differs from the last one
						// loaded, so the frequent layout passes do not reload the same image.
						if (lastFileId == null || fInfo.getId().compareTo(lastFileId) != 0) {
							lastFileId = fInfo.getId();
							albumArt.setAlbumArt(fInfo.getArtwork());
						}
					}
				}
			}
		);

		header = (RelativeLayout) findViewById(R.id.rlPPHeader);
		// Tapping the header clears the Playing mark and play icon on every visible row, then
		// stops the service.
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (trackList != null) {
					for (int i = 0; i < trackList.getChildCount(); i++) {
						View child = trackList.getChildAt(i);

						if (child.getTag(R.id.Playing) == null || !(child.getTag(R.id.Playing) instanceof Boolean) || !((boolean) child.getTag(R.id.Playing))) {
							continue;
						}

						ImageView img = (ImageView) child.findViewById(R.id.ivMediaButton);
						img.setImageResource(android.R.drawable.ic_media_play);
						child.setTag(R.id.Playing, false);
					}
				}

				try {
					CacheUtils.getPlayerService().stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		titleView = (TextView) findViewById(R.id.tvTitleName);
		titleView.setTypeface(titleTypeface);

		artistView = (TextView) findViewById(R.id.tvArtistName);
		artistView.setTypeface(artistTypeface);

		ratingLayout = (LinearLayout) findViewById(R.id.llRate);
		progressBar = (ProgressBar) findViewById(R.id.pbLogoProgress);

		filterEdit = (EditText) findViewById(R.id.etFilter);
		filterEdit.addTextChangedListener(new SearchWatcher());

		totalTrackView = (TextView) findViewById(R.id.tvTotalTrack);

		trackList = (ListView) findViewById(R.id.lvContainer);
		trackAdapter = new PlaylistAdapter(getApplicationContext());

		// A row click first clears every Playing mark. Clicking the row of the current track stops
		// it; any other row passes that row's FileID to the service through setSourcePath.
		trackAdapter.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int i = 0; i < trackList.getChildCount(); i++) {
					View child = trackList.getChildAt(i);

					if (child.getTag(R.id.Playing) == null || !(child.getTag(R.id.Playing) instanceof Boolean) || !((boolean) child.getTag(R.id.Playing))) {
						continue;
					}

					ImageView img = (ImageView) child.findViewById(R.id.ivMediaButton);
					img.setImageResource(android.R.drawable.ic_media_play);
					child.setTag(R.id.Playing, false);
				}

				CyveNixFileInfo trackInfo = (CyveNixFileInfo) albumArt.getTag();
				String trackId = (String) view.getTag(R.id.FileID);

				try {
					if (trackInfo != null && trackId.equals(trackInfo.getId())) {
						CacheUtils.getPlayerService().stop();
					} else {
						CacheUtils.getPlayerService().setSourcePath(trackId);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		// Lets the adapter ask which track is current; it reads the same album-art tag that
		// onTrackChanged sets and onStopped clears.
		trackAdapter.setNowPlaying(new FileInfoProvider() {
			@Override
			public CyveNixFileInfo getFileInfo() {
				return (CyveNixFileInfo) albumArt.getTag();
			}
		});

		trackList.setAdapter(trackAdapter);

		loadingLayout = (RelativeLayout) findViewById(R.id.rlLoadingMessage);

		// Status and navigation bar colors can only be set from Lollipop on, so older versions
		// keep the default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			window.setStatusBarColor(Color.parseColor("#000000"));
			window.setNavigationBarColor(Color.parseColor("#1C1C1C"));
		}
		// </editor-fold>

		// <editor-fold defaultstate="collapsed" desc="No-Payment region">
		final AppSettings settings = new AppSettings(getApplicationContext());

		long holyTime = settings.getHolyPlayer();
		boolean firstTime = false;
		// -1 means nothing is stored. The first run stores a date one month ahead as a negative
		// number, to mark it as a trial date, and keeps the positive value for the checks below.
		// Stored values below -19000101 are read the same way: a negated date is turned back
		// positive.
		if (holyTime == -1) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, 1);

			settings.setHolyPlayer(new Date(cal.getTime()).toNumber(true) * (-1));
			holyTime = new Date(cal.getTime()).toNumber(true);
			firstTime = true;
		} else if (holyTime < -19000101L) {
			firstTime = false;
			holyTime *= -1;
		}

		paymentLayout = (RelativeLayout) findViewById(R.id.rlDoPayment);
		messageView = (TextView) findViewById(R.id.tvPPMessage);
		actionButton = (Button) findViewById(R.id.butPPAction);

		// A first run keeps the payment panel showing with the first-time text; paywallActive lets
		// its button start loading.
		if (firstTime) {
			messageView.setText(getResources().getString(R.string.c_pp_firsttime));
			actionButton.setText(getResources().getString(R.string.c_pp_firsttime_button));

			paywallActive = true;
		} else if (settings.isLatestSuccessInFuture() || holyTime <= 0) {
			messageView.setText(getResources().getString(R.string.c_pp_notfirsttime));
			actionButton.setText(getResources().getString(R.string.c_pp_nofirsttime_button));

			try {
				CacheUtils.getPlayerService().stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Date holyDate = new Date(holyTime);
			Date today = new Date().truncateToDay();

			// A stored date of today or later hides the panel and loads the list straight away.
			if (holyDate.getValue().compareTo(today.getValue()) >= 0) {
				paymentLayout.setVisibility(View.GONE);

				paywallActive = true;

				startLoading();
			} else {
				messageView.setText(getResources().getString(R.string.c_pp_notfirsttime));
				actionButton.setText(getResources().getString(R.string.c_pp_nofirsttime_button));

				try {
					CacheUtils.getPlayerService().stop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// Re-reads the stored date and drops its sign. If that date has not passed, as on a first
		// run with its date a month ahead, the panel is hidden and loading starts. Otherwise a
		// purchase begins. If billing is not bound, the click only checks whether any service
		// answers the billing intent and shows a toast when none does.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				long holyTime = settings.getHolyPlayer();
				if (holyTime < 0) {
					holyTime *= (-1);
				}

				Date payDay = new Date(holyTime);
				Date today = new Date();

				if (!(holyTime > 0 && payDay.getValue().compareTo(today.getValue()) < 0)) {
					paymentLayout.setVisibility(View.GONE);
					startLoading();
				} else {
					if (billingService == null) {
						Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
						serviceIntent.setPackage("com.android.vending");

						PackageManager pm = getPackageManager();
						List<ResolveInfo> servicesFound = pm.queryIntentServices(serviceIntent, 0);

						if (servicesFound.size() == 0) {
							Toast.makeText(PersonalPlayerActivity.this.getApplicationContext(), R.string.c_noplaystore, Toast.LENGTH_LONG).show();
						}
					} else {
						// The buy intent is requested off the UI thread with a new payload. It is
						// launched only when RESPONSE_CODE is 0, and the result arrives in
						// onActivityResult with request code 1001.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									PersonalPlayerActivity.this.purchasePayload = UUID.randomUUID().toString();

									Bundle bundle = PersonalPlayerActivity.this.billingService.getBuyIntent(
											3,
											PersonalPlayerActivity.this.getPackageName(),
											"orc_subscription",
											"subs",
											PersonalPlayerActivity.this.purchasePayload
									);

									PendingIntent payoutIntent = bundle.getParcelable("BUY_INTENT");

									int response = bundle.getInt("RESPONSE_CODE");
									if (response == 0) {
										PersonalPlayerActivity.this.startIntentSenderForResult(
												payoutIntent.getIntentSender(),
												1001,
												new Intent(),
												Integer.valueOf(0),
												Integer.valueOf(0),
												Integer.valueOf(0)
										);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		});
		// </editor-fold>

		try {
			// One PlaybackController is shared by all four callbacks, so its currentFile, timer
			// and animLock stay consistent between stop, progress and track-change events.
			CacheUtils.getPlayerService().registerPersonalCallBack(
				new PersonalPlayerCallBack.PersonalPlayerCallBackStub() {
					private PlaybackController playback = new PlaybackController();

					@Override
					public void onStopped() {
						playback.onStopped();
					}

					@Override
					public void onProgress(int duration, int secondsLeft) {
						// The duration is narrowed to short, so it holds at most 32767 seconds.
						playback.onProgress((short) duration, secondsLeft);
					}

					@Override
					public void onFileChanged(CyveNixFileInfo trackInfo, Date playStart) {
						playback.onTrackChanged(trackInfo, playStart);
					}

					@Override
					public void onTrackFinished() {
						playback.onTrackFinished();
					}
				}
			);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (destroyed) {
			super.onDestroy();
			return;
		}

		// Interrupting the load thread also clears the reference, so a later startLoading would
		// create a new one.
		if (loadThread != null) {
			loadThread.interrupt();
			loadThread = null;
		}

		// Matches the bindService call in onCreate; the early-return path in onCreate sets
		// destroyed, so this is skipped when nothing was bound.
		unbindService(billingConnection);

		try {
			// Both branches unregister the personal callback; only when the player ran under an
			// active paywall is playback also stopped on the way out.
			if (!paywallActive && CacheUtils.getPlayerService() != null) {
				CacheUtils.getPlayerService().registerPersonalCallBack(null);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (paywallActive && CacheUtils.getPlayerService() != null) {
			try {
				CacheUtils.getPlayerService().registerPersonalCallBack(null);
				CacheUtils.getPlayerService().stop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Set before finish so that the system's own later call to onDestroy goes straight to
		// super.onDestroy.
		destroyed = true;

		// Called by the system rather than from onBackPressed: the framework needs super.onDestroy
		if (isFinishing() || isChangingConfigurations()) {
			super.onDestroy();
		} else {
			finish();
		}
	}
}
