/*
 * Handles uncaught exceptions by having CacheUtils write the throwable to a crash log with the
 * stored context, then ends the process with exit status 2.
 */
package club.cyvenix.mobile.android.objects;

import android.content.Context;

import club.cyvenix.mobile.android.utils.CacheUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;

    public CrashHandler(Context context){
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CacheUtils.writeCrashLog(context, throwable);

        System.exit(2);
    }

}
