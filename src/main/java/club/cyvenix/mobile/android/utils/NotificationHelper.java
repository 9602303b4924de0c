/*
 * Builds the app's four kinds of notification and posts or cancels them through
 * NotificationManagerCompat. buildNotification sets the shared title, text, ticker and time, then
 * sets persistence, extras and a tap intent per type. It returns the notification paired with a
 * fixed id per type, 1 to 4. notifyResult posts under that id, so a later notification of the same
 * type replaces the earlier one, and cancelError and cancelNotification remove by id.
 */
package club.cyvenix.mobile.android.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import club.cyvenix.mobile.android.MainNewActivity;
import club.cyvenix.mobile.android.PersonalPlayerActivity;
import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;
import club.cyvenix.mobile.android.services.controller.RadioController;

public class NotificationHelper {

    /**
     * Pairs a built notification with the id that notifyResult posts it under, and with its type.
     */
    public static class NotificationResult {
        private int id;
        private NotificationType type;
        private Notification notification;

        public NotificationResult(int id, NotificationType type, Notification notification) {
            super();
            this.id = id;
            this.type = type;
            this.notification = notification;
        }

        public int getId() {
            return id;
        }

        public NotificationType getType() {
            return type;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static enum NotificationType {
        Broadcast(0),
        Download(1),
        Error(2),
        UpcomingMusic(3);

        private int code;

        NotificationType(int code) {
            this.code = code;
        }
    }

    private Context context;
    private NotificationManagerCompat notificationManager = null;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Passes null for upcomingTrack and details, so it suits Error. With null details, Download
     * returns null, while Broadcast and UpcomingMusic read details[0] and throw.
     */
    public NotificationResult createNotificationFromResources(RadioController rController, NotificationType type,
                                                              int titleId, int messageId) {
        return buildNotification(rController, type, context.getResources().getString(titleId),
                context.getResources().getString(messageId), null, null);
    }

    /**
     * What details must hold depends on type. Broadcast and UpcomingMusic read details[0] as a
     * String handed to CacheUtils.readFileInfo. Download needs exactly an Integer max, an Integer
     * current and a Boolean indeterminate. Error ignores it. rController is read only for
     * Broadcast.
     */
    public NotificationResult buildNotification(RadioController rController, NotificationType type,
                                                String title, String message,
                                                String upcomingTrack, Object[] details) {
        Intent intent = null;
        PendingIntent launchIntent = null;
        NotificationResult result = null;

        Notification notification = null;
        // title, text, ticker and timestamp
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());

        // each case sets ongoing, auto-cancel, priority and small icon before its own extras
        switch (type) {
            case Broadcast:
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setSmallIcon(R.drawable.ic_stat_notify_cyvenix);

                // When no file info is found, the notification simply has no large icon.
                CyveNixFileInfo fInfo = CacheUtils.readFileInfo(context, (String) details[0]);
                if (fInfo != null){
                    Bitmap bigIcon = CacheUtils.decodeScaledBitmap(fInfo.getArtwork(),
                            CacheUtils.getArtworkSize(context, false));
                    builder.setLargeIcon(bigIcon);
                }

                // The tap target depends on the player mode at build time, so rebuild the
                // notification after the state changes.
                if (rController.isPersonalPlayer()) {
                    intent = new Intent(context, PersonalPlayerActivity.class);
                } else {
                    intent = new Intent(context, MainNewActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Each type uses its own request code, 1 to 4, so their PendingIntents stay
                // separate. FLAG_CANCEL_CURRENT cancels the previous one with the same code before
                // making the new one, and SINGLE_TOP reuses the activity when it is already on
                // top.
                launchIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(launchIntent);

                notification = builder.build();
                result = new NotificationResult(1, NotificationType.Broadcast, notification);
                break;
            case Download:
                // Any other details, null included, make the whole method return null, so the
                // result must be checked before it reaches notifyResult.
                if (details != null && details.length == 3) {
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    builder.setPriority(Notification.PRIORITY_LOW);
                    builder.setSmallIcon(R.drawable.ic_stat_notify_cyvenix);

                    Integer max = (Integer) details[0];
                    Integer current = (Integer) details[1];
                    // A wrong element type throws ClassCastException, and a null third element
                    // throws NullPointerException on unboxing.
                    boolean indeterminate = (Boolean) details[2];

                    // For example, max 100, current 40 and indeterminate false draw a bar 40%
                    // full; with indeterminate true, max and current are ignored.
                    builder.setProgress(max, current, indeterminate);

                    intent = new Intent(context, MainNewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(launchIntent);

                    notification = builder.build();
                    result = new NotificationResult(2, NotificationType.Download, notification);
                } else{
                    return null;
                }
                break;
            case Error:
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setSmallIcon(R.drawable.ic_stat_notify_cyvenix);

                intent = new Intent(context, MainNewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(launchIntent);

                notification = builder.build();
                result = new NotificationResult(3, NotificationType.Error, notification);
                break;
            case UpcomingMusic:
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_LOW);
                builder.setSmallIcon(R.drawable.ic_stat_notify_cyvenix);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                // The expanded view shows upcomingTrack in full instead of only the one-line
                // message.
                bigTextStyle.bigText(upcomingTrack);
                builder.setStyle(bigTextStyle);

                CyveNixFileInfo ufInfo = CacheUtils.readFileInfo(context, (String) details[0]);
                if (ufInfo != null){
                    Bitmap bigIcon = CacheUtils.decodeScaledBitmap(ufInfo.getArtwork(),
                            CacheUtils.getArtworkSize(context, false));
                    builder.setLargeIcon(bigIcon);
                }

                intent = new Intent(context, MainNewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                launchIntent = PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(launchIntent);

                // The first value is the delay before vibrating; after it, on and off durations in
                // milliseconds alternate, 2,200 ms in all.
                builder.setVibrate(new long[] {0, 500, 100, 100, 100, 400, 100, 100, 100, 300, 100, 100, 100, 100});
                // Green LED, 3000 ms on and 3000 ms off, where the device supports it.
                builder.setLights(Color.GREEN, 3000, 3000);
                notification = builder.build();
                result = new NotificationResult(4, NotificationType.UpcomingMusic, notification);
                break;
        }
        // The switch covers all four types, so null comes back only from Download's early return.
        return result;
    }

    /**
     * 3 is the id that buildNotification gives Error notifications.
     */
    public void cancelError(){
        notificationManager.cancel(3);
    }

    public void cancelNotification(int id){
        notificationManager.cancel(id);
    }

    /**
     * Posting reuses the result's id, so it replaces any shown notification of the same type. nRes
     * must not be null.
     */
    public void notifyResult(NotificationResult nRes){
        notificationManager.notify(nRes.getId(), nRes.getNotification());
    }
}
