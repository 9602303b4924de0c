/*
 * Reports the progress and outcome of a long-running job across processes over a binder: byte
 * counts, a result date, an error type and a finish signal. The file follows the usual binder
 * pattern. asInterface returns the local stub when the binder lives in this process and a proxy
 * otherwise. The proxy packs each call into a Parcel under a fixed transaction code, and the
 * stub's onTransact unpacks it and calls the abstract method. Codes, the descriptor and field
 * order must stay the same on both sides, or calls reach the wrong method or read garbage.
 */
package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.Date;
import club.cyvenix.mobile.android.objects.ErrorTypes;

/**
 * Every method may throw RemoteException when it is reached through the proxy, because the call
 * then crosses a binder.
 */
public interface ProcessCallBack extends IInterface {

    void onProgress(long bytesRead, long totalBytes) throws RemoteException;

    void onResult(Date date) throws RemoteException;

    void onError(ErrorTypes errorType) throws RemoteException;

    void onFinished() throws RemoteException;

    abstract class ProcessCallBackStub extends Binder implements ProcessCallBack {
        public ProcessCallBackStub() {
            // Registering under this descriptor is what lets queryLocalInterface hand back this
            // object within the same process.
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.IProcessCallBack");
        }

        /**
         * Returns null for a null binder. A local interface is used only if it really implements
         * ProcessCallBack; otherwise the binder is treated as remote and wrapped in a proxy.
         */
        public static ProcessCallBack asInterface(IBinder iBinder) {
            ProcessCallBack processCallBack;

            if (iBinder == null) {
                processCallBack = null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("club.cyvenix.mobile.android.aidl.IProcessCallBack");

                if (iInterface != null && iInterface instanceof ProcessCallBack) {

                    processCallBack = (ProcessCallBack) iInterface;
                } else {
                    processCallBack = new ProcessCallBackProxy(iBinder);
                }
            }

            return processCallBack;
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
                    // Each case checks the interface token first, so a parcel written for another
                    // descriptor throws before any argument is read.
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // A 0 marker means the sender passed null, and no Date payload follows it.
                    this.onResult((0 != data.readInt()) ? Date.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    break;

                case 2:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // Both values are 8-byte longs read in write order, bytesRead first.
                    // Swapping the order on one side would silently exchange the values instead of
                    // failing.
                    this.onProgress(data.readLong(), data.readLong());
                    // Writing the no-exception header is required: the proxy's readException reads
                    // it to tell success from a remote failure.
                    reply.writeNoException();
                    break;

                case 3:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // Same presence-marker rule as onResult: 1 is followed by an ErrorTypes
                    // payload, and 0 means null.
                    this.onError(0 != data.readInt() ? ErrorTypes.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    break;
                case 4:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // No arguments follow the token; the call itself is the signal.
                    this.onFinished();
                    reply.writeNoException();
                    break;
                case 1598968902:
                    // interface transaction: reply with the interface descriptor
                    reply.writeString("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    break;
                default:
                    // Codes the switch does not handle go to Binder's default handling, whose
                    // result is returned.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }

            return handled;
        }

        /**
         * Marshals calls for a remote binder with these codes: onResult 1, onProgress 2, onError
         * 3, onFinished 4. These are the same numbers the stub switches on.
         */
        private static class ProcessCallBackProxy implements ProcessCallBack {
            private IBinder remote;

            ProcessCallBackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onResult(Date date) throws RemoteException {
                // Both parcels are taken from a pool and returned in finally, so they are reused
                // even when the transaction throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    if (date != null) {
                        _data.writeInt(1);
                        date.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous, so the caller waits until the remote
                    // onResult has returned.
                    this.remote.transact(1, _data, _reply, 0);
                    // Turns an exception recorded by the remote side into one thrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(long bytesRead, long totalBytes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // bytesRead is written before totalBytes. For example, onProgress(512, 2048)
                    // sends 512 then 2048, and the stub reads them back into the same parameters.
                    _data.writeLong(bytesRead);
                    _data.writeLong(totalBytes);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(ErrorTypes errorType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IProcessCallBack");

                    // The marker lets the stub rebuild a null errorType without reading any
                    // payload.
                    if (errorType != null) {
                        _data.writeInt(1);
                        errorType.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFinished() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IProcessCallBack");
                    // Only the interface token is sent, so the remote side receives an empty call
                    // under code 4.
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // The proxy's binder is the remote one it wraps, not the proxy object itself.
                return this.remote;
            }
        }
    }
}
