/*
 * Single-method interface for anything that can hand out its current CyveNixFileInfo.
 */
package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

public interface FileInfoProvider {
    CyveNixFileInfo getFileInfo();
}
