// Stand-in for the support library's NotificationCompat (shrunk name y): builder d and big text style c.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class y {
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        public void a(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void b(CharSequence text) {
            builder.setContentText(text);
        }

        public void c(CharSequence ticker) {
            builder.setTicker(ticker);
        }

        public void a(long when) {
            builder.setWhen(when);
        }

        public void a(boolean ongoing) {
            builder.setOngoing(ongoing);
        }

        public void b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        public void b(int priority) {
            builder.setPriority(priority);
        }

        public void a(int icon) {
            builder.setSmallIcon(icon);
        }

        public void a(Bitmap icon) {
            builder.setLargeIcon(icon);
        }

        public void a(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void a(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
        }

        public void a(c style) {
            builder.setStyle(style.style);
        }

        public void a(long[] pattern) {
            builder.setVibrate(pattern);
        }

        public void a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
        }

        public Notification a() {
            return builder.build();
        }
    }

    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public void a(CharSequence text) {
            style.bigText(text);
        }
    }
}
