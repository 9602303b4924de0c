package club.cyvenix.mobile.android.objects.listeners;

/**
 * Cached files are looked up and deleted by a long hash.
 */
public interface CacheListener {
    boolean isCached(long hash);
    void deleteFile(long hash);
}
