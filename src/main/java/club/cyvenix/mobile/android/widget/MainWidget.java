/*
 * Home screen widget that turns taps into play and stop commands for the player service held by
 * CacheUtils. onUpdate wires the playing and not-playing areas to broadcasts sent back to this
 * class, and shows the area that matches the player state. onReceive takes those broadcasts and,
 * for a start request, shows a loading spinner. It binds the service first if none is held, then
 * hands the action to handleAction and passes the intent on to the base provider.
 */
package club.cyvenix.mobile.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.view.View;
import android.widget.RemoteViews;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.aidl.ICyveNixPlayerService;
import club.cyvenix.mobile.android.utils.CacheUtils;

public class MainWidget extends AppWidgetProvider {
	/**
	 * Action strings for the widget's own broadcasts; onUpdate sets them on the click intents and
	 * onReceive and handleAction match on them.
	 */
	public static String START_PLAYING = "start_playing";
	public static String STOP_PLAYING = "stop_playing";
 
    /**
     * START plays only when not playing. STOP stops and APPWIDGET_ENABLED updates the widget,
     * both only when playing.
     */
    private void handleAction(ICyveNixPlayerService player, Intent intent){
	    try {
	    	if (intent.getAction().equals(START_PLAYING)) {
	    		if (!player.isPlaying()) {
	    			player.play();
	    		}
	    	}
	    	else if (intent.getAction().equals(STOP_PLAYING)) {
	    		if (player.isPlaying()) {
	    			player.stop();
	    		}
	    	}	
	    	else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
				if (player.isPlaying()) {
					player.updateWidgetCurrent();
	    		}
	    	}
    	}
    	catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
    
    public void onReceive(Context context, final Intent intent) {
    	// A start request swaps the play icon for the loading spinner on every instance of this
    	// widget before the player is reached, so the tap shows feedback at once.
    	if (intent.getAction().equals(START_PLAYING)) {
    		// Show loading widget view
    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_main);
    		remoteViews.setViewVisibility(R.id.ivWidgetPlay, View.GONE);
    		remoteViews.setViewVisibility(R.id.pbWidgetLoading, View.VISIBLE);
    		
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MainWidget.class));
    		
    		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    	}
    	
    	// With no service held yet, the action runs in the callback given to the bind request, so
    	// it waits until the service is available; otherwise it runs straight away.
    	if (CacheUtils.getPlayerService() == null) {
	    	CacheUtils.controlPlayerService(context.getApplicationContext(), 
	    									CacheUtils.ServiceAction.Bind,
	    									new Runnable() {
	    										@Override
	    										public void run() {
	    											handleAction(CacheUtils.getPlayerService(), intent);
	    										}
	    									});
	    }
	    else {
	    	handleAction(CacheUtils.getPlayerService(), intent);
	    }
      
          
	    // The base provider dispatches system widget broadcasts, such as updates, to onUpdate and
	    // the other callbacks.
	    super.onReceive(context, intent);
    }

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			
			// Create the Intents to start and stop playing
			Intent startPlaying = new Intent(context, MainWidget.class);
			startPlaying.setAction(START_PLAYING);
			Intent stopPlaying = new Intent(context, MainWidget.class);
			stopPlaying.setAction(STOP_PLAYING);
			
	        // Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);
			
			
			// Attach on-click listeners to the play and stop areas
			PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startPlaying, 0);
			// Both pending intents use request code 0 but differ in action, and intents with
			// different actions are not treated as equal, so each click area keeps its own
			// broadcast.
			PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopPlaying, 0);
			views.setOnClickPendingIntent(R.id.rlNotPlaying, startPendingIntent);
			views.setOnClickPendingIntent(R.id.rlPlaying, stopPendingIntent);
			
			// Both areas are hidden first, so exactly one is made visible by whichever branch
			// below runs.
			views.setViewVisibility(R.id.rlPlaying, View.GONE);
			views.setViewVisibility(R.id.rlNotPlaying, View.GONE);
			
        
			// Show the view matching the player state
			if (CacheUtils.getPlayerService() != null) {
				// A failed remote call is shown as not playing, the same as when no service is
				// bound.
				try {
					if (CacheUtils.getPlayerService().isPlaying()) {
						views.setViewVisibility(R.id.rlPlaying, View.VISIBLE);
					}
					else {
						views.setViewVisibility(R.id.rlNotPlaying, View.VISIBLE);
					}
				}
				catch (RemoteException e) {
					views.setViewVisibility(R.id.rlNotPlaying, View.VISIBLE);
				}
			}
			else {
				views.setViewVisibility(R.id.rlNotPlaying, View.VISIBLE);
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);	
	}
}
