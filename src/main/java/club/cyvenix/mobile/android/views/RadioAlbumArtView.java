package club.cyvenix.mobile.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.ConvolutionFilter;

import java.io.File;
import java.util.Date;

/**
 * ImageView that draws album art unscaled at its top-left, plus an optional blurred strip near the
 * bottom, loading both off the UI thread with a fade out and fade in.
 */
public class RadioAlbumArtView extends ImageView {
	
	/**
	 * Set when the fade-out starts, so the background load can wait until 1500 ms have passed.
	 */
	private long animationStartTime;
	/**
	 * The first art has nothing to fade out, so there is no fade-out and no wait.
	 */
	private boolean firstLoad = true;
	/**
	 * While null, no blur is built or drawn; x and y are the width and height of the bottom strip
	 * that gets blurred.
	 */
	private Point overlayOffset;
	private ProgressBar progressBar;
	private Bitmap overlayBitmap = null;
	private Paint paint;
	
	private Context context;

	public RadioAlbumArtView(Context context) {
		super(context);
		this.context = context;
		
		overlayOffset = null;
		progressBar = null;
		paint = new Paint();
	}
	
	public RadioAlbumArtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		overlayOffset = null;
		progressBar = null;
		paint = new Paint();
	}
	

	/**
	 * Apply Gaussian Blur to bitmap
	 */
	private static Bitmap blur(Bitmap bitmap) {
		// 3x3 Gaussian blur kernel, normalised by a divisor of 16
		double[][] GaussianBlur = new double[][] {
				{1.0, 2.0, 1.0},
				{2.0, 4.0, 2.0},
				{1.0, 2.0, 1.0}};

		// The kernel weights sum to 16, so dividing by 16 keeps overall brightness unchanged.
		ConvolutionFilter gaussianBlurFilter = new ConvolutionFilter(3);
		gaussianBlurFilter.setKernel(GaussianBlur);
	    gaussianBlurFilter.divisor = 16.0;
	    gaussianBlurFilter.offset = 0.0;
	    
	    return ConvolutionFilter.applyConvolution(bitmap, gaussianBlurFilter);
	}
	
	/**
	 * Update the drawables set on the ImageView
	 * @param imgs the album art and the blurred overlay
	 */
	private void setImageContainer(Bitmap[] imgs) {
		// The overlay is assigned before the base setter triggers a redraw, and the base setter is
		// used so the override does not clear it again.
		overlayBitmap = imgs[1];
		super.setImageBitmap(imgs[0]);
	}
	
	/**
	 * Fade the album art out then clear the image
	 */
	public void clearImage() {
		Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_in_1500);
		fadeOut.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Delay removing the image until after fade out of old since we start the new image art fade in immediately
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setImageBitmap(null);
					}
				}, 1400);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) { }
		});
		
		startAnimation(fadeOut);
	}
	
	/**
	 * Setter for overlay offset
	 */
	public void setOverlayOffset(int x, int y) {
		// Must be set before setAlbumArt for a blur to be generated.
		overlayOffset = new Point(x, y);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			int w = getWidth();
			int h = getHeight();
			
			if (w != 0 && h != 0) {
				try {
					Bitmap fullBitmap = ((BitmapDrawable)drawable).getBitmap();
					
					if (fullBitmap != null) {
						canvas.drawBitmap(fullBitmap, 0, 0, paint);
						
						if (overlayBitmap != null && overlayOffset != null) {
							
							// The overlay is centred over the strip. For height 400, offset
							// (200,100) and overlay 240x120, it is drawn at x -20, y 290, spanning
							// 290 to 410 around the strip at 300 to 400.
							canvas.drawBitmap(overlayBitmap, (overlayBitmap.getWidth() - overlayOffset.x) / -2,
															(fullBitmap.getHeight() - (overlayOffset.y + (overlayBitmap.getHeight() - overlayOffset.y) / 2)), paint);
						}
					}
				}
				catch (Exception e) {
					// A drawable that is not a BitmapDrawable fails the cast and nothing is drawn.
					e.printStackTrace();
				}
				
			}
			
		}
        
		
		
	}
	
	/**
	 * Set the album art onto the ImageView
	 */
	public void setAlbumArt(final File albumArt) {

		// Does nothing for a null file or before layout (zero size), so it must be called after
		// the view is measured.
		if (albumArt != null) {
	    	// Make sure we have a valid width and height
	    	final int width = getWidth();
	    	final int height = getHeight();
	    	
	    	if (width != 0 && height != 0) {
	    		
	    		// Async task to load image
	    		final AsyncTask<File, Void, Bitmap[]> task = new AsyncTask<File, Void, Bitmap[]>() {
					
					/**
					 * Method to fade album art into view and set the image container
					 */
					protected void showArt(final Bitmap[] imgs) {
						if (imgs != null) {
							// Create the fade in animation
							Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_1500);
							fadeIn.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									// Get ready to hide progress bar as the image fades in
		    						if (progressBar != null)
		    							progressBar.setVisibility(View.GONE);
									
									// Set the image container
									setImageContainer(imgs);
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) { }
								
								@Override
								public void onAnimationEnd(Animation animation) { }
							});
							
							// Start the fade in
							startAnimation(fadeIn);
						}
						else if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}
					
					/**
					 * Background loading of the image
					 */
					@Override
					protected Bitmap[] doInBackground(File... file) {
						File art = file[0];
						Bitmap scaledBmp = null;
						Bitmap blurredBmp = null;
						Bitmap[] tempBitmaps = null;
						
						// The cache key is the name up to the first dot, so "cover.a.jpg" and
						// "cover.b.png" share entries. The size suffix gives each view size its
						// own entry, e.g. "cover_300x300".
						String fileName = art.getName().split("\\.")[0];
						
						// Any failure leaves the result null, and showArt then shows nothing and
						// hides the progress bar.
						try {
							// Load the cached resized artwork if available
							File cachedArtwork = CacheUtils.
														getArtworkFile(context, 
																String.format("%s_%dx%d", fileName, width, height), 
																false);
							
							if (cachedArtwork != null) {
								scaledBmp = BitmapFactory.decodeFile(cachedArtwork.getAbsolutePath());
							}
							else {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Bounds-only decode reads the dimensions without allocating
								// pixels.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(art.getPath(), options);
								
								// Samples by the smaller whole ratio: 1200x900 into 300x300 gives
								// 4 and 3, so 3.
								if ((options.outWidth / width) <= (options.outHeight / height)) {
									options.inSampleSize = (int)Math.ceil(options.outWidth / width);
								}
								else {
									options.inSampleSize = (int)Math.ceil(options.outHeight / height);
								}
								
								options.inJustDecodeBounds = false;
								// Copied to a mutable ARGB_8888 bitmap.
								scaledBmp = BitmapFactory.decodeFile(art.getPath(), options).copy(Bitmap.Config.ARGB_8888, true);
				    	    	
				    	    	// Art proportionally taller than the view is scaled to the view's width,
				    	    	// other art to its height, so the scaled art covers the whole view.
				    	    	float ratio = (float)scaledBmp.getHeight() / scaledBmp.getWidth();
								int targetWidth = width;
								int targetHeight = height;
				    	    	if (ratio >= (float)height / width) {
				    	    		float multiplier = (float)width / (float)scaledBmp.getWidth();
				    	    		
				    	    		targetHeight = Math.round(multiplier * scaledBmp.getHeight());
				    	    	}
				    	    	else {
				    	    		float multiplier = (float)height / (float)scaledBmp.getHeight();
				    	    		
				    	    		targetWidth =  Math.round(multiplier * scaledBmp.getWidth());
				    	    	}
				    	    	
				    	    	
				    	    	// Centre crop to exactly width x height.
				    	    	scaledBmp = Bitmap.createBitmap(
					    	    							Bitmap.createScaledBitmap(scaledBmp, targetWidth, targetHeight, true),
					    	    							(targetWidth - width) / 2,
					    	    							(targetHeight - height) / 2,
					    	    							width,
					    	    							height);
								
	
				    	    	CacheUtils.saveArtwork(context, 
				    	    					String.format("%s_%dx%d", fileName, width, height),
				    	    					scaledBmp,
				    	    					false);
							}
							
							// Generate the large blur of the album art
							if (overlayOffset != null) {
								// Generate the blur cache image
								
								// Check the cache first
								File cachedBlur = CacheUtils.getArtworkFile(context, fileName, true);
								
								if (cachedBlur != null) {
									// Load the cached blur
									blurredBmp = BitmapFactory.decodeFile(cachedBlur.getAbsolutePath());
								}
								else {
									// Crop the bottom of the image that is potentially covered with a tape
									Bitmap tapeOverlay = Bitmap.createBitmap(scaledBmp, 0, scaledBmp.getHeight() - overlayOffset.y, overlayOffset.x, overlayOffset.y);
									// With offset (200,100) the ratio is 0.5, so the strip is
									// blurred at 100x50. This makes five 3x3 passes cheaper and
									// relatively wider.
									float ratio = (float)overlayOffset.y / (float)overlayOffset.x;	
									tapeOverlay = Bitmap.createScaledBitmap(tapeOverlay, (int)(overlayOffset.x * ratio), (int)(overlayOffset.y * ratio), true);
									
									// Generate a cool blur
									for (int i = 0; i < 5; i++)
										tapeOverlay = blur(tapeOverlay);

									// Divides by ratio/1.2, giving 1.2 times the strip: 100x50
									// becomes 240x120, which onDraw centres over it.
									tapeOverlay = Bitmap.createScaledBitmap(tapeOverlay, (int)((tapeOverlay.getWidth() / (ratio/1.2))), (int)((tapeOverlay.getHeight() / (ratio/1.2))), true);
									
									CacheUtils.saveArtwork(context, fileName, tapeOverlay, true);
									blurredBmp = tapeOverlay;
								}	
							}
							
							
							// Sleep until we've made it to the timeout proving animation is done
							if (!firstLoad) {
								// Holds the result until the 1500 ms fade-out has run. A 600 ms
								// load sleeps 900 ms.
								long elapsed = (new Date().getTime()) - animationStartTime;
								long timeLeft = 1500 - elapsed;
								
								if (timeLeft > 0)
									Thread.sleep(timeLeft);
							}
							
							// Written on the background thread but read on the UI thread in
							// setAlbumArt.
							firstLoad = false;
							
							tempBitmaps = new Bitmap[] {scaledBmp, blurredBmp};
						}
						catch (Exception e) {
							e.printStackTrace();
						}

		    	    	return tempBitmaps;
					}
					
					@Override
		    		protected void onPostExecute(Bitmap[] images) {
						showArt(images);
						
					}
					
	    		};
	    		
	    		// Fade out the current album art
	    		Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_1500);
	    		fadeOut.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// Runs on the UI thread; doInBackground reads this value.
						animationStartTime = (new Date()).getTime();
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Go ahead and complete clearing the image now that the animation is done
						setImageBitmap(null);
						
						// Animate the progress
						String fileName = albumArt.getName().split("\\.")[0];
						File cachedArtwork = CacheUtils.getArtworkFile(context, fileName, false);
						File cachedBlur = CacheUtils.getArtworkFile(context, fileName, true);

						// The progress bar shows only on a cache miss and is hidden again when the
						// fade-in starts.
						if (cachedArtwork == null || cachedBlur == null) {
							if (progressBar != null)
								progressBar.setVisibility(View.VISIBLE);
						}
					}
				});
	    		
	    		// On first load there is nothing to fade out, so the progress bar is decided right
	    		// away.
	    		if (!firstLoad)
	    			// Fade out the old art before the new one is shown
	    			startAnimation(fadeOut);
	    		else {
	    			// Animate the progress
	    			String fileName = albumArt.getName().split("\\.")[0];
					File cachedArtwork = CacheUtils.getArtworkFile(context, fileName, false);
					File cachedBlur = CacheUtils.getArtworkFile(context, fileName, true);

					if (cachedArtwork == null || cachedBlur == null) {
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}
	    		}
	        
	    
		
		        if (task.getStatus() == Status.RUNNING) {
		        	try {
		        		task.wait();
		        	}
		        	catch (InterruptedException e) { e.printStackTrace(); }
		        }
		       
		        
		        task.execute(albumArt);
	    	}
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Clearing the image also drops the overlay.
		if (bitmap == null)
			overlayBitmap = null;
		super.setImageBitmap(bitmap);
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
}
