/*
 * Declares the calls clients make on the player service: registering four kinds of callback,
 * picking a track, switching media session and alarm mode, fade and restore-timer control, and
 * playback and state queries. PlayerServiceStub links the interface to a Binder. Its constructor
 * registers the object under a descriptor string, and asInterface looks up that same string with
 * queryLocalInterface to get the object back as this interface.
 */
package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.RadioStates;

/**
 * Binder contract of the player service. The service runs in the app's own process, so callers
 * get the service's stub itself and no proxy is needed.
 */
public interface ICyveNixPlayerService extends IInterface {

    void stopUpcomingThread() throws RemoteException;

    void registerPersonalCallBack(PersonalPlayerCallBack callBack) throws RemoteException;

    void registerPlayerCallBack(PlayerCallBack callBack) throws RemoteException;

    void registerProcessCallBack(ProcessCallBack callBack) throws RemoteException;

    void registerServiceCallBack(ServiceCallBack callBack) throws RemoteException;

    void setSourcePath(String trackId) throws RemoteException;

    void setMediaSessionActive(boolean isActive) throws RemoteException;

    void setAlarmMode(boolean isAlarm) throws RemoteException;

    boolean isDownloading() throws RemoteException;

    RadioStates getRadioStates() throws RemoteException;

    void cancelFadeIn() throws RemoteException;

    void fadeOutVolume() throws RemoteException;

    void cancelRestoreTimer() throws RemoteException;

    void sendCurrentInfo() throws RemoteException;

    void updateWidgetCurrent() throws RemoteException;

    void play() throws RemoteException;

    void stop() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    boolean isPersonalPlayer() throws RemoteException;

    /**
     * Receiving side, implemented by the service.
     */
    abstract class PlayerServiceStub extends Binder implements ICyveNixPlayerService {
        public PlayerServiceStub() {
            // queryLocalInterface in asInterface matches on this exact string, so the two literals
            // must stay equal; if they differ, asInterface returns null even for the service's own
            // binder.
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.ICyveNixPlayerService");
        }

        /**
         * A null binder, or one that is not the service's own stub, gives null.
         */
        public static ICyveNixPlayerService asInterface(IBinder iBinder) {
            ICyveNixPlayerService playerService = null;

            if (iBinder != null) {
                // Only a local object comes back here; a binder with nothing attached under this
                // descriptor gives null, so playerService stays null.
                IInterface iInterface = iBinder.queryLocalInterface("club.cyvenix.mobile.android.aidl.ICyveNixPlayerService");

                // The cast is made only when the attached object really implements this interface,
                // so a foreign object never raises ClassCastException.
                if (iInterface != null && iInterface instanceof ICyveNixPlayerService) {
                    playerService = (ICyveNixPlayerService) iInterface;
                }
            }

            return playerService;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own Binder, so it passes itself wherever the binder is needed.
            return this;
        }
    }
}
