/*
 * Notifies another process over a binder when a radio state changes and when the service stops.
 * asInterface gives callers either the local stub or a proxy that marshals calls into Parcels. The
 * stub's onTransact turns each incoming transaction code back into a call on the abstract methods.
 * Both sides depend on the same descriptor, codes and write order.
 */
package club.cyvenix.mobile.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import club.cyvenix.mobile.android.objects.RadioStates;

/**
 * Both methods may throw RemoteException when reached through the proxy, since the call then
 * crosses a binder.
 */
public interface ServiceCallBack extends IInterface {

    void onStateChanged(RadioStates oldState, RadioStates newState) throws RemoteException;

    void onStopped() throws RemoteException;

    abstract class ServiceCallBackStub extends Binder implements ServiceCallBack {

        public ServiceCallBackStub() {
            // Attaching under this descriptor lets queryLocalInterface find this object, so
            // in-process callers skip Parcel marshalling.
            this.attachInterface(this, "club.cyvenix.mobile.android.aidl.IServiceCallBack");
        }

        /**
         * Null gives null. A local interface that is not a ServiceCallBack is wrapped in a proxy
         * rather than cast.
         */
        public static ServiceCallBack asInterface(IBinder iBinder) {
            ServiceCallBack serviceCallBack;

            if (iBinder == null) {
                serviceCallBack = null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("club.cyvenix.mobile.android.aidl.IServiceCallBack");

                if (iInterface != null && iInterface instanceof ServiceCallBack) {
                    serviceCallBack = (ServiceCallBack) iInterface;
                } else {
                    serviceCallBack = new ServiceCallBackProxy(iBinder);
                }
            }

            return serviceCallBack;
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
                    // A token written under a different descriptor makes this throw before any
                    // state is read.
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IServiceCallBack");
                    // oldState is read before newState, mirroring the proxy's write order. Each 0
                    // marker yields null, and no payload is read for it.
                    this.onStateChanged((0 != data.readInt()) ? RadioStates.CREATOR.createFromParcel(data) : null, (0 != data.readInt()) ? RadioStates.CREATOR.createFromParcel(data) : null);
                    // The proxy's readException expects this header; without it a successful call
                    // could not be told apart from a failure.
                    reply.writeNoException();
                    break;

                case 2:
                    data.enforceInterface("club.cyvenix.mobile.android.aidl.IServiceCallBack");
                    // Code 2 carries nothing after the token.
                    this.onStopped();
                    reply.writeNoException();
                    break;

                case 1598968902:
                    // interface transaction: reply with the interface descriptor
                    reply.writeString("club.cyvenix.mobile.android.aidl.IServiceCallBack");
                    break;
                default:
                    // Codes outside the switch go to Binder's default handling, whose result is
                    // returned.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            return handled;
        }

        /**
         * Forwards calls to a remote binder: onStateChanged uses code 1 and onStopped uses code 2,
         * as the stub expects.
         */
        private static class ServiceCallBackProxy implements ServiceCallBack {
            private IBinder remote;

            ServiceCallBackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public void onStateChanged(RadioStates oldState, RadioStates newState) throws RemoteException {
                // Pooled parcels are recycled in finally, so they go back to the pool even if
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {

                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IServiceCallBack");

                    // Writes a 1 marker and the state, or just 0 for null. For example,
                    // onStateChanged(null, s) sends 0, then 1, then s's fields.
                    if (oldState != null) {
                        _data.writeInt(1);
                        oldState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    if (newState != null) {
                        _data.writeInt(1);
                        newState.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flag 0 makes the call synchronous, waiting for the stub's reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows an exception that the remote onStateChanged reported through the
                    // reply.
                    _reply.readException();

                } finally {

                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("club.cyvenix.mobile.android.aidl.IServiceCallBack");
                    // Sends only the token; the code alone tells the stub to call onStopped.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the binder this proxy wraps, not the proxy itself.
                return this.remote;
            }
        }
    }
}
