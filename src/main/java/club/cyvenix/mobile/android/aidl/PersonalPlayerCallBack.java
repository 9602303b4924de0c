package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

/**
 * Binder contract for the events of the personal player: stop, progress, file change and the end
 * of a track.
 * The service runs in the app's own process, so the stub is called directly.
 */
public interface PersonalPlayerCallBack extends IInterface {

    void onStopped() throws RemoteException;

    void onProgress(int duration, int secondsLeft) throws RemoteException;

    void onFileChanged(CyveNixFileInfo fileInfo, Date playStart) throws RemoteException;

    void onTrackFinished() throws RemoteException;

    /**
     * Receiving side, implemented by the personal player screen.
     */
    abstract class PersonalPlayerCallBackStub extends Binder implements PersonalPlayerCallBack {
        public PersonalPlayerCallBackStub() {
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.IPersonalPlayerCallBack");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
