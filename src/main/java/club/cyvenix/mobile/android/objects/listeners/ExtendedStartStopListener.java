package club.cyvenix.mobile.android.objects.listeners;

/**
 * Implementers must also handle the progress and track callbacks of PositionListener.
 */
public interface ExtendedStartStopListener extends PositionListener{
    void onStopped();
    void onTrackFinished();
}
