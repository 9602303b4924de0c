package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.ErrorTypes;

/**
 * Progress reports a byte index and a duration, both as long.
 */
public interface PlayerListener {
    void onDateChanged(Date date);
    void onProgress(long byteIndex, long duration);
    void onError(ErrorTypes errorType);
    void onComplete();
}
