// Stand-in for the support library's NotificationCompat: Builder, BigTextStyle and WearableExtender.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /**
         * Setters here return void. The library's Builder setters return the Builder, so chained
         * calls don't compile against this stub.
         */
        public void setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void setContentText(CharSequence text) {
            builder.setContentText(text);
        }

        public void setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
        }

        public void setWhen(long when) {
            builder.setWhen(when);
        }

        public void setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
        }

        public void setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
        }

        public void setPriority(int priority) {
            builder.setPriority(priority);
        }

        public void setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
        }

        public void setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
        }

        public void setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
        }

        public void setStyle(BigTextStyle style) {
            builder.setStyle(style.style);
        }

        public void setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
        }

        public void setLights(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
        }

        public void extend(WearableExtender extender) {
            builder.extend(extender.extender);
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class BigTextStyle {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /**
         * Returns void, unlike the library's bigText, which returns the style.
         */
        public void bigText(CharSequence text) {
            style.bigText(text);
        }
    }

    public static class WearableExtender {
        private final Notification.WearableExtender extender = new Notification.WearableExtender();

        public WearableExtender setHintHideIcon(boolean hideIcon) {
            extender.setHintHideIcon(hideIcon);
            return this;
        }

        public WearableExtender setBackground(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }
}
