package club.cyvenix.mobile.android.objects.listeners;

/**
 * Follows a track download: onBytesWritten gets the bytes written so far after each chunk and returns
 * false to stop the download; onDownloaded gets the final count once the file is complete.
 */
public interface CacheListener {
    boolean onBytesWritten(long bytesRead);
    void onDownloaded(long bytesRead);
}
