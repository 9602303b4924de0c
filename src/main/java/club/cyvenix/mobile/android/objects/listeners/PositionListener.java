package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

/**
 * Each position update carries the file info it refers to.
 */
public interface PositionListener {
    void onVolumeChange(short duration, int secondsLeft);
    void onPositionUpdate(CyveNixFileInfo fileInfo, Date startTime);
}
