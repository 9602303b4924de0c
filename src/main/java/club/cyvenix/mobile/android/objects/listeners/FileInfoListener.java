/*
 * Callbacks for a loaded CyveNixFileInfo and for a separate, data-free ready signal.
 */
package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

public interface FileInfoListener {
    void onFileLoaded(CyveNixFileInfo fileInfo);
    void onReady();
}
