/*
 * Carries playback events from one process to another over a binder: which track is playing and
 * when it started, and how far playback has got. A caller turns an IBinder into a PlayerCallBack
 * with asInterface. In the same process it gets the stub object itself; otherwise it gets a proxy
 * that writes each call into a Parcel and transacts it. The stub's onTransact reads the Parcel
 * back and calls the abstract method that a subclass implements. Both sides must agree on the
 * descriptor string, on each method's transaction code and on the order in which fields are
 * written.
 */
package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.CyveNixFileInfo;

/**
 * Each method declares RemoteException because a call made through the proxy crosses a binder and
 * can fail in transit.
 */
public interface PlayerCallBack extends IInterface {
    void onProgress(int duration, int secondsLeft) throws RemoteException;

    void onTrackChanged(CyveNixFileInfo fileInfo, Date playStart) throws RemoteException;


    abstract class PlayerCallBackStub extends Binder implements PlayerCallBack {
        public PlayerCallBackStub() {
            // Registers this object under the descriptor, so queryLocalInterface with the same
            // string finds it and asInterface can skip the proxy.
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.IPlayerCallBack");
        }

        /**
         * A null binder gives null. The instanceof check means a local object registered under
         * this descriptor that does not implement PlayerCallBack is wrapped in a proxy, like a
         * remote binder.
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;

            switch (code) {
                case 1:
                    // Reads the token that writeInterfaceToken wrote and throws if it names
                    // another descriptor, before any argument is read.
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // Java evaluates arguments left to right, so fileInfo's presence marker and
                    // payload are consumed before playStart's marker. For example,
                    // onTrackChanged(null, start) arrives as 0, then 1, then start's fields: the 0
                    // yields null without reading a payload, and the 1 makes Date.CREATOR parse
                    // the rest.
                    this.onTrackChanged((0 != data.readInt()) ? CyveNixFileInfo.CREATOR.createFromParcel(data) : null,
                            (0 != data.readInt()) ? Date.CREATOR.createFromParcel(data) : null);
                    // Writes the no-exception header that the proxy's readException consumes.
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // duration is read before secondsLeft, the order the proxy writes them.
                    this.onProgress(data.readInt(), data.readInt());
                    reply.writeNoException();
                    break;
                case 1598968902:
                    // interface transaction: reply with the interface descriptor
                    reply.writeString("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    break;
                default:
                    // Any other code goes to Binder's default handling, and its result is
                    // returned.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }

            return handled;
        }

        /**
         * Sends calls to a binder in another process. Code 1 is onTrackChanged and code 2 is
         * onProgress, matching the stub's switch.
         */
        private static class PlayerCallBackProxy implements PlayerCallBack {
            private IBinder remote;

            PlayerCallBackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onProgress(int duration, int secondsLeft) throws RemoteException {
                // Parcels come from a shared pool, so both are recycled in finally, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    _data.writeInt(duration);
                    _data.writeInt(secondsLeft);
                    // Flag 0 makes the call synchronous: it blocks until the stub has run
                    // onProgress and written its reply.
                    this.remote.transact(2, _data, _reply, 0);
                    // Rethrows here any exception the stub wrote into the reply in place of the
                    // no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTrackChanged(CyveNixFileInfo fileInfo, Date playStart) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IPlayerCallBack");
                    // A 1 marker comes before a present object and a lone 0 stands for null. The
                    // stub reads the marker first to decide whether to parse a payload.
                    if (fileInfo != null) {
                        _data.writeInt(1);
                        fileInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (playStart != null) {
                        _data.writeInt(1);
                        playStart.writeToParcel(_data, 0);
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
                // Returns the wrapped binder rather than the proxy, so the binder itself is what
                // gets passed on.
                return this.remote;
            }
        }
    }
}
