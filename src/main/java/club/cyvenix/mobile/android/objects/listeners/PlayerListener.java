package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.ErrorTypes;

/**
 * Progress reports the bytes downloaded so far and the total to download, both as long.
 */
public interface PlayerListener {
    void onDateChanged(Date date);
    void onProgress(long bytesRead, long totalBytes);
    void onError(ErrorTypes errorType);
    void onComplete();
}
