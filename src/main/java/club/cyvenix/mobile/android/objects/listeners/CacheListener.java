package club.cyvenix.mobile.android.objects.listeners;

/**
 * Follows a track download: isCached gets the bytes written so far after each chunk and returns
 * false to stop the download; deleteFile gets the final count once the file is complete.
 */
public interface CacheListener {
    boolean isCached(long bytesRead);
    void deleteFile(long bytesRead);
}
