// Stand-in for the support library's NotificationManagerCompat under its shrunk name ah.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class ah {
    private final NotificationManager manager;

    private ah(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ah a(Context context) {
        return new ah(context);
    }

    public void a(int id) {
        manager.cancel(id);
    }

    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
