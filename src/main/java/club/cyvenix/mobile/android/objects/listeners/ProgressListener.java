package club.cyvenix.mobile.android.objects.listeners;

/**
 * Each range update gives the current value and the maximum, current first.
 */
public interface ProgressListener {
    void onDone();
    void onRangeChanged(int current, int total);
    void onFailed();
}
