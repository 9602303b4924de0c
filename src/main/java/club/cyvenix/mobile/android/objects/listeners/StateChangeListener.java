package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.RadioStates;

/**
 * Gets both the new and previous state, so transitions can be told apart.
 */
public interface StateChangeListener {
    void onStateChanged(RadioStates newState, RadioStates prevState);
    void onReset();
}
