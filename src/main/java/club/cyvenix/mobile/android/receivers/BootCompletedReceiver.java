/*
 * Asks CacheUtils to start the player service for any broadcast delivered to this receiver. It
 * passes the application context and no follow-up task.
 */
package club.cyvenix.mobile.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import club.cyvenix.mobile.android.utils.CacheUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CacheUtils.controlPlayerService(context.getApplicationContext(), CacheUtils.ServiceAction.Start, null);
    }
}
