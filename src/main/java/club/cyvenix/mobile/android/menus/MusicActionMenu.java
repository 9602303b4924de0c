/*
 * Builds and shows a full-screen popup of actions each time the attached view is clicked, acting
 * on the track stored as the tag of the activity's album art view. Sharing asks for confirmation,
 * then fetches a share link on a background thread while a cancelable progress dialog shows, and
 * passes the resulting text to a send chooser. The favorite action toggles a marker that mirrors
 * the favorites store, and asks about next-song notification at most once. Deleting the rating
 * resets it to 0, runs the optional callback and asks the player service to resend current info.
 * All three actions share the popupWindow field, which the dismiss listener sets back to null.
 */
package club.cyvenix.mobile.android.menus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.database.FavoritesStore;
import club.cyvenix.mobile.android.responses.StreamUrlResponse;
import club.cyvenix.mobile.android.utils.AppSettings;
import club.cyvenix.mobile.android.utils.ChoiceDialog;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.network.ServerApi;
import club.cyvenix.mobile.android.utils.MessageDialog;
import club.cyvenix.mobile.android.objects.ErrorTypes;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.views.RadioAlbumArtView;

/**
 * Shows the popup with actions for the current track: share, mark as favorite and delete rating.
 */
public class MusicActionMenu implements OnClickListener
{
	/**
	 * Holds the popup currently shown; it is assigned at the end of onClick and set to null by the
	 * dismiss listener, and the share and delete-rating actions dismiss it through this field.
	 */
	private PopupWindow popupWindow = null;
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * Optional; it is run after a rating is cleared and skipped when null.
	 */
	private Runnable ratingClearedCallback;
	
	public MusicActionMenu(Activity activity, Runnable ratingClearedCallback)
	{
		this.activity = activity;
		// The inflater is taken once, so each click inflates a fresh copy of the menu layout from
		// it.
		this.inflater = this.activity.getLayoutInflater();
		this.ratingClearedCallback = ratingClearedCallback;
	}

	@Override
	public void onClick(View v)
	{
		// A new layout is inflated on every click, so the listeners below are bound to new views
		// and new captured state each time the menu opens.
		View customView = inflater.inflate(R.layout.compount_musicactionbutton_menu,  null);
		
	    LinearLayout llTitleMain = customView.findViewById(R.id.llTitleMain);
        RadioAlbumArtView aaTrackAlbumArt = activity.findViewById(R.id.ivAlbumArt);
	    // The track is read once, when the menu opens; the share and favorite actions use this
	    // captured object.
	    final CyveNixFileInfo fileInfo = (CyveNixFileInfo)aaTrackAlbumArt.getTag();
	    
	    FrameLayout flShareMusic = llTitleMain.findViewById(R.id.flShareMusic);
	    flShareMusic.setOnClickListener(new OnClickListener()
		{
            // These fields belong to the share listener and are shared between its cancel listener
            // and the worker thread it starts.
            private boolean cancelled = false;
            private Thread thread = null;

			@Override
		    public void onClick(View v)
			{
				ChoiceDialog.showChoiceRes(activity, R.string.c_question, R.string.sharedialogmessage, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// The flag is reset because this listener can run again if share is
						// confirmed more than once while the menu stays open.
						cancelled = false;
						// Title and artist are read on the UI thread and captured as strings, so
						// the worker thread never reads the views.
						TextView tvTitleName = activity.findViewById(R.id.tvTitleName);
						final String title = tvTitleName.getText().toString();
						TextView tvArtistName = activity.findViewById(R.id.tvArtistName);
						final String artist = tvArtistName.getText().toString();
						
		                final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setTitle("");
		                dialog.setMessage(activity.getResources().getString(R.string.sharingurlpreparing));
		                dialog.setCancelable(true);
		                dialog.setIndeterminate(true);
						// Cancelling sets the flag and interrupts the worker; if the network call
						// still returns, the flag keeps its result from being used.
						dialog.setOnCancelListener(new OnCancelListener()
		                {
			                
			                @Override
			                public void onCancel(DialogInterface dialog)
			                {
			                	cancelled = true;
	                    		if (thread != null)
	                    		{
			                    	thread.interrupt();
			                    	thread = null;
	                    		}
			                }
		                });
		                dialog.show();
						
			    	    thread = new Thread(new Runnable()
				        {
				            public void run()
					        {
				            	ServerApi api = ServerApi.create(activity);
				            	StreamUrlResponse response = api.shareTrack(fileInfo.getId());
				            	// The progress dialog is dismissed whether the request failed,
				            	// succeeded or was cancelled.
				            	dialog.dismiss();
				            	
				            	if (!cancelled)
				            	{
					            	// A failed response is shown as an error message whose
					            	// resource comes from mapping the response's error through
					            	// ErrorTypes.
					            	if (response.isFailed())
					            	{
					            		MessageDialog.showMessageRes(activity, R.string.c_error, ErrorTypes.getCode(response.getError()), null);
					            	}
					            	else
					            	{
					            		String shortUrl;
					            		// The server-supplied URL is used when it is non-empty;
					            		// otherwise a URL is built from the response id.
					            		if (response.getUrl().length() > 0)
					            		{
					            			shortUrl = response.getUrl(); 
					            		}
					            		else
					            		{
						            		shortUrl =  String.format("http://www.musicshare.example/share,%s", response.getId());
					            		}

									    // The sharing template is filled with three arguments in
									    // order: the URL, the title, then the artist.
									    String text = String.format(activity.getResources().getText(R.string.sharingurltext).toString(), shortUrl, title, artist);
									    Intent intent = new Intent();
									    intent.setAction(Intent.ACTION_SEND);
									    intent.putExtra(Intent.EXTRA_TEXT, text);
									    intent.setType("text/plain");  
									    activity.startActivity(Intent.createChooser(intent,  activity.getResources().getText(R.string.sharingurlheader)));	
									    // The popup is closed on the UI thread only after the
									    // chooser has been started.
									    activity.runOnUiThread(new Runnable()
									    {
                                            @Override
                                            public void run()
                                            {
											    popupWindow.dismiss();
                                            }
									    	
									    });
					            	}
					        	}	
					       }
				    	});
			    	    thread.start();						
					}
				}, null, null);
		    }
		});
	    
	    final RelativeLayout rlFavoritedMarked = llTitleMain.findViewById(R.id.rlFavoritedMarked);
	    final FavoritesStore favorites = new FavoritesStore(activity.getApplication());
	    // The marker's visibility is set from the store when the menu opens and later serves as
	    // the toggle state.
	    if (favorites.isFavorite(fileInfo.getId()))
	    {
	    	rlFavoritedMarked.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	rlFavoritedMarked.setVisibility(View.INVISIBLE);
	    }
	    	    
	    FrameLayout flMarkAsFavorites = llTitleMain.findViewById(R.id.flMarkAsFavorites);
	    flMarkAsFavorites.setOnClickListener(new OnClickListener()
		{
			@Override
		    public void onClick(View v)
			{
				// The marker's visibility, not a fresh store lookup, decides whether this click
				// removes or adds; the marker changes only when the store reports success.
				if (rlFavoritedMarked.getVisibility() == View.VISIBLE)
				{
			    	if (favorites.removeFavorite(fileInfo.getId()))
			    	{
			        	rlFavoritedMarked.setVisibility(View.INVISIBLE);
			    	}
				}
				else
				{
				      final AppSettings settings = new AppSettings(activity);
				      boolean isAsked = settings.getValue("IsFavoriteNotificationAsked", Boolean.class);
				      if (!isAsked)
				      {
				    	  // The flag is saved before any dialog appears, so the question is
				    	  // offered at most once, whatever the answer.
				    	  settings.setValue("IsFavoriteNotificationAsked", Boolean.valueOf(true));
				    	  if (!settings.isNotifyNextSong())
				    	  {
							// The listener given here turns on next-song notification; nothing is
							// done for the other answer.
							ChoiceDialog.showChoiceRes(activity, R.string.c_question, R.string.favoritenotificationquestion, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener()
							{
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									settings.setNotifyNextSong(true);					
								}
							}, null, null);				    		  
				    	  }
				      }				  
				    	// The favorite is added right away, without waiting for the notification
				    	// dialog to be answered.
				    	if (favorites.addFavorite(fileInfo.getId()))
				    	{
					    	rlFavoritedMarked.setVisibility(View.VISIBLE);
				    	}
				 }		       
		    }
		});	    
	    
	    FrameLayout flDeleteRating = llTitleMain.findViewById(R.id.flDeleteRating);
	    flDeleteRating.setOnClickListener(new OnClickListener()
		{
			@Override
		    public void onClick(View v)
		    {
				ChoiceDialog.showChoiceRes(activity, R.string.c_question, R.string.cancelratingmessage, ChoiceDialog.ButtonType.YesNo, new DialogInterface.OnClickListener()
				{
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
				        // Unlike the other actions, the track tag is read again here, when the
				        // confirmation is accepted.
				        RadioAlbumArtView aaTrackAlbumArt = activity.findViewById(R.id.ivAlbumArt);
					    final CyveNixFileInfo fileInfo = (CyveNixFileInfo)aaTrackAlbumArt.getTag();
						// A rating of 0 is written as the cleared value.
						AppSettings.from(activity).setTrackRating(fileInfo.getId(), 0);
						if (ratingClearedCallback != null)
						{
							ratingClearedCallback.run();
						}						
						try
						{
							// The player service is told only if CacheUtils holds one; a
							// RemoteException is printed and the popup is still dismissed.
							if (CacheUtils.getPlayerService() != null)
							{
								CacheUtils.getPlayerService().sendCurrentInfo();
							}
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
						popupWindow.dismiss();
					}
				}, null, null);
		    }
		});	    
	    
	    
			
		// The popup fills the screen and is focusable, as the final true argument sets.
		popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), ""));
		popupWindow.setOnDismissListener(new OnDismissListener()
		{
			
			@Override
			public void onDismiss()
			{
				// Cleared on dismiss so the field holds no popup once it is gone.
				popupWindow = null;
			}
		});
		popupWindow.setAnimationStyle(R.style.MainMenuPopupAnimation);
		
		// Shown at the top of the root of the activity's decor view, with no offset.
		popupWindow.showAtLocation(activity.getWindow().getDecorView().getRootView(), Gravity.TOP, 0, 0);
	}
	
}
