package club.cyvenix.mobile.android.objects.listeners;

import club.cyvenix.mobile.android.objects.RadioStates;

/**
 * Gets both the previous and the new state, previous first, so transitions can be told apart.
 */
public interface StateChangeListener {
    void onStateChanged(RadioStates oldState, RadioStates newState);
    void onReset();
}
