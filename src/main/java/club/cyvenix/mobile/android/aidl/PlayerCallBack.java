package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

/**
 * Binder contract for player events sent between processes. The stub receives the calls and the
 * proxy sends them.
 */
public interface PlayerCallBack extends IInterface {
    void onProgress(int seconds, int qradio) throws RemoteException;

    void onTrackChanged(CyveNixFileInfo point, Date qDate) throws RemoteException;


    /**
     * Receiving side. The descriptor attached here must match the token every proxy writes
     * exactly, or enforceInterface rejects the call.
     */
    abstract class PlayerCallBackStub extends Binder implements PlayerCallBack {
        public PlayerCallBackStub() {
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.IPlayerCallBack");
        }

        /**
         * A null binder gives null. A binder owned by this process yields the object itself, so
         * calls skip parceling. Any other binder is wrapped in a proxy.
         */
        public static PlayerCallBack asInterface(IBinder iBinder) {
            PlayerCallBack playerCallBack;

            if (iBinder == null) {
                playerCallBack = null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("club.cyvenix.mobile.android.aidl.IPlayerCallBack");

                if (iInterface != null && iInterface instanceof PlayerCallBack) {
                    playerCallBack = (PlayerCallBack) iInterface;
                } else {
                    playerCallBack = new PlayerCallBackProxy(iBinder);
                }
            }

            return playerCallBack;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel replay, int flags) throws RemoteException {
            boolean z = true;

            // Codes 1 and 2 must stay in step with the codes the proxy passes to transact.
            switch (code) {
                case 1:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // Java evaluates arguments left to right, so the track's marker and payload
                    // are read before the date's, matching the proxy's write order. A 0 marker
                    // means null.
                    this.onTrackChanged((0 != data.readInt()) ? CyveNixFileInfo.CREATOR.createFromParcel(data) : null,
                            (0 != data.readInt()) ? Date.CREATOR.createFromParcel(data) : null);
                    replay.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // seconds is read before qradio, the order the proxy writes them.
                    this.onProgress(data.readInt(), data.readInt());
                    replay.writeNoException();
                    break;
                case 1598968902:
                    // interface transaction: reply with the interface descriptor
                    replay.writeString("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    break;
                default:
                    z = super.onTransact(code, data, replay, flags);
                    break;
            }

            return z;
        }

        private static class PlayerCallBackProxy implements PlayerCallBack {
            private IBinder remote;

            PlayerCallBackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onProgress(int seconds, int qradio) throws RemoteException {
                // Flag 0 makes transact block until the receiver returns. readException rethrows
                // any exception the receiver wrote. The finally block recycles both parcels even
                // when transact throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();

                try {
                    obtain.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    obtain.writeInt(seconds);
                    obtain.writeInt(qradio);
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void onTrackChanged(CyveNixFileInfo Track, Date qDate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // Each nullable argument is preceded by a 1/0 marker, so the stub knows
                    // whether a payload follows.
                    if (Track != null) {
                        _data.writeInt(1);
                        Track.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (qDate != null) {
                        _data.writeInt(1);
                        qDate.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
