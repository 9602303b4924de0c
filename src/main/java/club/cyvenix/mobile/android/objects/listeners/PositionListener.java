package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

/**
 * Each track change carries the file info it refers to.
 */
public interface PositionListener {
    void onProgress(short duration, int secondsLeft);
    void onTrackChanged(CyveNixFileInfo fileInfo, Date startTime);
}
