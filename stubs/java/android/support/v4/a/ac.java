// Stand-in for the support library's NotificationCompat (shrunk name ac): builder d and wearable extender t.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class ac {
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

        public void a(int icon) {
            builder.setSmallIcon(icon);
        }

        public void a(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void a(t extender) {
            builder.extend(extender.extender);
        }

        public Notification b() {
            return builder.build();
        }
    }

    public static class t {
        private final Notification.WearableExtender extender = new Notification.WearableExtender();

        public t a(boolean hideIcon) {
            extender.setHintHideIcon(hideIcon);
            return this;
        }

        public t a(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }
}
