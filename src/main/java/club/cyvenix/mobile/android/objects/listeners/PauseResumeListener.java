/*
 * Two argument-free callbacks, one for pausing and one for resuming.
 */
package club.cyvenix.mobile.android.objects.listeners;

public interface PauseResumeListener {
    void onPause();
    void onResume();
}
