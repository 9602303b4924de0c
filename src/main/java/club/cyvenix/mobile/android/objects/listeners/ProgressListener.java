package club.cyvenix.mobile.android.objects.listeners;

/**
 * Each range update gives the maximum and the current value, maximum first.
 */
public interface ProgressListener {
    void onBegin();
    void onRangeChanged(int maxValue, int curValue);
    void onEnd();
}
