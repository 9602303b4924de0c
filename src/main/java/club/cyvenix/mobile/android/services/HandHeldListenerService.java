/*
 * Takes Wearable data and message events and passes them on to WearMainActivity. A changed data
 * item under the TrackInfo path becomes a type 1 intent. That intent starts the activity directly
 * when the app's process is in the foreground. Otherwise the service reads the album art asset's
 * bytes, decodes them on an AsyncTask and posts notification id 1, whose tap opens the activity
 * with that same intent. A message carries a radio state in the last segment of its path; it is
 * forwarded as a type 0 intent only in the foreground, and otherwise notification 1 is cancelled.
 * onCreate builds and connects the GoogleApiClient, the asset fetch uses it, and onDestroy
 * disconnects it.
 */
package club.cyvenix.mobile.android.services;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.WearMainActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HandHeldListenerService extends WearableListenerService
{
    /**
     * Used only by the blocking asset fetch in onDataChanged.
     */
    private GoogleApiClient client = null;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents)
    {
        // Each event is frozen into a standalone copy, so its data item stays usable beyond the
        // buffer's lifetime, including during the blocking asset read below.
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents))
        {
            // Deleted items are skipped, since only changed items carry track details.
            if (event.getType() == DataEvent.TYPE_CHANGED)
            {
                String path = event.getDataItem().getUri().getPath();

                if (path != null && path.startsWith("/CyveNixCLUB/Wear/TrackInfo/"))
                {
                    // These keys match the extras WearMainActivity reads for a type 1 intent.
                    DataMapItem map = DataMapItem.fromDataItem(event.getDataItem());

                    final String trackName = map.getDataMap().getString("TrackName");
                    final String artistName = map.getDataMap().getString("ArtistName");
                    final int currentRating = map.getDataMap().getInt("CurrentRating");
                    final int userRating = map.getDataMap().getInt("UserRating");
                    final Asset albumArtAsset = map.getDataMap().getAsset("AlbumArt");

                    final Intent intent = new Intent(getApplicationContext(), WearMainActivity.class);

                    // SINGLE_TOP hands the intent to onNewIntent of an instance already on top
                    // instead of stacking a new one. NEW_TASK is needed to start an activity from
                    // a service context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Type", 1);
                    intent.putExtra("TrackName", trackName);
                    intent.putExtra("ArtistName", artistName);
                    intent.putExtra("CurrentRating", currentRating);
                    intent.putExtra("UserRating", userRating);
                    intent.putExtra("AlbumArt", albumArtAsset);

                    boolean inForeground = false;

                    // The activity is only started directly while the app's process is in the foreground
                    ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

                    for (int i = 0; i < appProcesses.size(); ++i)
                    {
                        // The process counts as foreground only if the name, the foreground
                        // importance and an unknown reason code all match.
                        if (appProcesses.get(i).processName.equals("club.cyvenix.mobile.android") && appProcesses.get(i).importance ==
                                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcesses.get(i).importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
                        {
                            inForeground = true;

                            break;
                        }
                    }

                    if (inForeground)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        // Otherwise a notification with the album art as background is shown
                        AsyncTask notificationTask = new AsyncTask()
                        {
                            // These fields carry the title and artist from decode, on the
                            // background thread, to show, on the main thread.
                            private String title;
                            private String artist;
                            private byte[] albumArt;

                            private Bitmap decode(Object ... params)
                            {
                                title = (String)params[0];
                                artist = (String)params[1];
                                albumArt = (byte[])params[2];

                                // When no artwork was read the array is empty, not null.
                                // decodeByteArray then returns null, so the notification gets a
                                // null background.
                                if (albumArt != null)
                                {
                                    return BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
                                }

                                return null;
                            }

                            private void show(Bitmap albumArt)
                            {
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(HandHeldListenerService.this);

                                // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and replaces its extras, so a tap always opens the most recent
                                // track.
                                PendingIntent displayTrackInfo = PendingIntent.getActivity(HandHeldListenerService.this, 3, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                builder.setContentTitle(title);
                                builder.setContentText(artist);
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                                builder.setContentIntent(displayTrackInfo);
                                // setHintHideIcon(false) keeps the app icon shown on the watch
                                // notification.
                                builder.extend(new NotificationCompat.WearableExtender().setHintHideIcon(false).setBackground(albumArt));

                                // The fixed id 1 makes each new track replace the previous
                                // notification. It is also the id that WearMainActivity and
                                // onMessageReceived cancel.
                                NotificationManagerCompat.from(HandHeldListenerService.this).notify(1, builder.build());
                            }

                            // The decode runs off the main thread, and show runs afterwards on the
                            // main thread with its result.
                            @Override
                            protected Object doInBackground(Object[] params) { return decode(params); }

                            @Override
                            protected void onPostExecute(Object result) { show((Bitmap)result); }
                        };

                        // await() blocks the calling thread. The data callbacks of
                        // WearableListenerService run off the main thread. A track without
                        // artwork comes with no asset, and a failed fetch gives no stream: then no
                        // bytes are read.
                        DataApi.GetFdForAssetResult res = albumArtAsset != null ? Wearable.DataApi.getFdForAsset(client, albumArtAsset).await() : null;

                        InputStream is = res != null ? res.getInputStream() : null;
                        if (is == null)
                        {
                            is = new ByteArrayInputStream(new byte[0]);
                        }
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // The stream is copied in 1 KB chunks until read returns -1 or 0. A
                        // 2500-byte image takes reads of 1024, 1024 and 452 bytes, then ends on
                        // the next read.
                        byte[] buffer = new byte[1024];
                        int dataSize = 0;

                        while (true)
                        {
                            try
                            {
                                dataSize = is.read(buffer, 0, buffer.length);

                                if (dataSize > 0)
                                {
                                    bos.write(buffer, 0, dataSize);
                                }
                                else
                                {
                                    break;
                                }
                            }
                            catch (IOException e)
                            {
                                // The copy stops here, and any bytes already buffered are still
                                // passed on for decoding.
                                e.printStackTrace();
                                break;
                            }
                        }
                        try
                        {
                            // The stream is closed even when it is the empty placeholder.
                            is.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        // The three arguments reach decode in this order: title, artist, then the
                        // raw image bytes.
                        notificationTask.execute(trackName, artistName, bos.toByteArray());
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        // This is the same foreground check as in onDataChanged, made for each message.
        boolean inForeground = false;

        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (int i = 0; i < appProcesses.size(); ++i)
        {
            if (appProcesses.get(i).processName.equals("club.cyvenix.mobile.android") && appProcesses.get(i).importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcesses.get(i).importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
            {
                inForeground = true;

                break;
            }
        }

        if (inForeground)
        {
            // The last path segment is the radio state
            String[] paths = messageEvent.getPath().split("/");

            Intent intent = new Intent(getApplicationContext(), WearMainActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Type", 0);
            // "/CyveNixCLUB/Wear/RadioState/Stopped" splits to "", "CyveNixCLUB",
            // "Wear", "RadioState", "Stopped", so "Stopped" is sent.
            intent.putExtra("RadioState", paths[paths.length -1]);

            // Only the exact Stopped path clears the notification, so a "Playing" or "None"
            // message leaves it shown.
            if (messageEvent.getPath().equals("/CyveNixCLUB/Wear/RadioState/Stopped"))
            {
                NotificationManagerCompat.from(this).cancel(1);
            }

            startActivity(intent);
        }
        else
        {
            // In the background no screen is launched, and any message removes the track
            // notification.
            NotificationManagerCompat.from(this).cancel(1);
        }
    }

    @Override
    public void onCreate() { super.onCreate(); client = new GoogleApiClient.Builder(getApplicationContext()).addApi(Wearable.API).build(); client.connect(); }

    @Override
    public void onDestroy() { if (client != null && client.isConnected()) { client.disconnect(); } super.onDestroy(); }
}
