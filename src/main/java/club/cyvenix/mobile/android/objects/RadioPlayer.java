/*
 * Plays one track file through an Android MediaPlayer, with the track's file info looked up by id
 * from CacheUtils. The constructor prepares the player at once. The prepared flag is set only by
 * the OnPreparedListener callback, and playWhenReady either starts at once or polls that flag from
 * a background thread. Once playback starts, a progress thread reports seconds left, measured from
 * the track's scheduled start time against the clock rather than from the player position.
 * Completion and error callbacks both end in stop(), which interrupts the progress thread,
 * releases the player and notifies the listener.
 */
package club.cyvenix.mobile.android.objects;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import club.cyvenix.mobile.android.utils.CacheUtils;

public class RadioPlayer{

	public interface PlayerListener {
		void onTrackComplete(RadioPlayer player);
		
		void onProgress(RadioPlayer player, int secondsLeft);
		
		void onPlaybackError(RadioPlayer player);
		
		void onPrepared(RadioPlayer player);

		void onStopped(RadioPlayer player);

		void onStart(RadioPlayer radioPlayer);
	}

	private Thread startThread = null;
	private Context context = null;
	private MediaPlayer player = null;
	private String path = null;
	private PlayerListener listener = null;
	private CyveNixFileInfo info = null;
	private TrackInfo source = null;
	private Thread progressThread = null;
	private float volume = 100.0f;
	private boolean prepared = false;
	private Thread fadeThread = null;

	public RadioPlayer(Context context, String path, TrackInfo track, PlayerListener listener) {
		this.context = context;
		this.path = path;
		this.source = track;
		this.listener = listener;
		
		// info can come back null, in which case isValid fails and prepare reports a playback
		// error without creating a player.
		this.info = CacheUtils.readFileInfo(context, track.getId());
		
		prepare();
	}
	
	private void startPlayback() {
		
		if(listener != null) {
			CacheUtils.submitTask(new Runnable() {
				
				@Override
				public void run() {
					listener.onStart(RadioPlayer.this);
				}
			});
		}
		
		// volume is kept on a 0 to 100 scale, so 100 becomes 1.0 per channel here.
		player.setVolume(volume/100.0f, volume/100.0f);
		player.start();
		
		progressThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				long lastDiff = 0;
				Date startDate = source.getStartTime();
				
				do {
					// now is the track's date with today's current time of day, so lastDiff counts
					// seconds since the scheduled start; e.g. start 10:00:00, now 10:01:30 and
					// duration 200 give remaining 110.
					Date now = new Date(source.getDate()).markConverted().setTimeOfDayToNow();
					
					lastDiff = (now.getValue().getTime()-startDate.getValue().getTime())/1000;
					
					long remaining = info.getDuration()-lastDiff;
					
					if(listener != null) {
						listener.onProgress(RadioPlayer.this, (int)remaining);
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
					
					// The check follows the report and the sleep, so a value of 0 or less is
					// reported once before the loop exits.
					if(remaining <= 0) {
						break;
					}
				} while(true);
			}
		});
		
		progressThread.start();
	}
	
	public void fadeTo(final int volumeTo, int seconds) {
		
		if(fadeThread != null) {
			fadeThread.interrupt();
			fadeThread = null;
		}
		
		// Zero seconds sets the volume at once with no thread.
		if(seconds == 0) {
			volume = volumeTo;
			player.setVolume(volume/100.0f, volume/100.0f);
			return;
		}
		
		final int delta = (int) volume - volumeTo;
		// A positive delta means fading down. Each 50 ms tick moves volume by step, 20 ticks a
		// second: the service passes the length in seconds, e.g. 100 to 0 over 10 gives 0.5.
		final float step = Math.abs((float)delta/(float)(seconds*20));
		final int direction = (delta < 0) ? -1 : 1;
		
		fadeThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// diff is the distance still to cover, so the loop runs about seconds*20 ticks; an
				// interrupt during sleep lands in the catch and ends the fade, which is how an
				// earlier fade is cancelled.
				float diff = Math.abs(delta);
				
				while(diff > 0) {
					try {
						if(direction > 0) {
							volume -= step;
						} else {
							volume += step;
						}
						
						player.setVolume(volume/100.0f, volume/100.0f);
						
						Thread.sleep(50);
						diff -= step;
						
					} catch(Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		
		fadeThread.start();
	}
	
	/**
	 * A player is usable only with file info whose id is non-empty.
	 */
	public boolean isValid() {
		return (info != null && !info.getId().equals(""));
	}
	
	public void prepare() {
		if(!isValid()) {
			if(listener != null) {
				listener.onPlaybackError(this);
			}
			return;
		}
		
		/* Prepared successfully */
		boolean done = false;
		int attempts = 0;
		
		/* Retry until the player is prepared, three times at most, then report a playback error */
		do {
			// Each attempt builds a fresh player, because a failed one is released and cleared in
			// the catch below.
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			player.setOnPreparedListener(new OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					
					if(listener != null) {
						try {
							listener.onPrepared(RadioPlayer.this);
						} catch(Exception e) {
							CacheUtils.writeCrashLog(context, e);
						}
					}
					
				}
			});
			player.setOnCompletionListener(new OnCompletionListener() {
	
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(listener != null) {
						try {
							listener.onProgress(RadioPlayer.this, 0);
							listener.onTrackComplete(RadioPlayer.this);
						} catch (Exception e) {
							CacheUtils.writeCrashLog(context, e);
						}
					}
					
					stop();
				}
			});
			player.setOnErrorListener(new OnErrorListener() {
	
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// The player is in its Error state now, where stop() is refused.
					prepared = false;
					stop();
					
					if(listener != null) {
						try {
							listener.onPlaybackError(RadioPlayer.this);
						} catch(Exception e) {
							CacheUtils.writeCrashLog(context, e);
						}
					}
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener as well.
					return true;
				}
			});
			
			try {
				
				player.setDataSource(path);				
				player.prepare();
				done = true;
			} catch (Exception e) {
				e.printStackTrace();
				player.release();
				player = null;
			}
		} while(!done && ++attempts < 3);
		
		if(!done && listener != null) {
			listener.onPlaybackError(this);
		}
	}
	
	public TrackInfo getSource() {
		return source;
	}
	
	public CyveNixFileInfo getInfo() {
		return info;
	}
	
	public void playWhenReady() {
		if(prepared) {
			startPlayback();
		} else {
			/* Stop the thread */
			if(startThread != null) {
				// Interrupting an earlier waiter keeps a second thread from also starting
				// playback.
				startThread.interrupt();
				startThread = null;
			}
			
			startThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// startPlayback runs on this background thread once the flag is seen, and the
					// while condition then ends the loop.
					while(!prepared) {
						try {
							Thread.sleep(50);
						} catch(InterruptedException e) {
							break;
						}
						
						if(prepared) {
							startPlayback();
						}
					}
				}
			});
			
			startThread.start();
		}
	}
	
	public boolean isPlaying() {
		boolean playing = false;
		
		try {
			// player is null after stop or after all prepare attempts fail; the exception is
			// swallowed and false returned.
			playing = player.isPlaying();
		} catch(Exception e) {
			
		}
		
		return playing;
	}
	
	public void stop() {
		if(progressThread != null) {
			progressThread.interrupt();
			progressThread = null;
		}
		
		if(player != null) {
			if(prepared) {
				player.stop();
			}
			// reset and release run whether or not the player was prepared, and the field is
			// cleared so later calls see null.
			player.reset();
			player.release();
			player = null;
		}
		
		if(listener != null) {
			listener.onStopped(this);
		}
	}
}
