/*
 * Defines a Binder IPC contract with three calls: getVersion, terminate and broadcast. A server
 * extends Stub and implements the three methods, and onTransact maps each incoming transaction
 * code to one of them. A client turns a raw IBinder into the interface with asInterface. In the
 * same process this returns the Stub object itself; otherwise it returns a Proxy that packs each
 * call into Parcels and sends it through transact. Both ends must agree on the descriptor string
 * and on the transaction numbering.
 */
package eu.chainfire.librootjavadaemon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRootDaemonIPC extends IInterface {
    public static abstract class Stub extends Binder implements IRootDaemonIPC {
        /**
         * Every Proxy call writes this string as the interface token, and onTransact checks it
         * with enforceInterface, so both ends must use the same value.
         */
        private static final String DESCRIPTOR = "eu.chainfire.librootjavadaemon.IRootDaemonIPC";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, and Proxy and onTransact
         * share these constants, so renumbering or reordering them breaks a peer built with the
         * old numbering.
         */
        static final int TRANSACTION_getVersion  = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_terminate   = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_broadcast   = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, which is how asInterface avoids a Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRootDaemonIPC asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A binder in this process yields the Stub itself; a remote binder yields null, and
            // the call falls through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IRootDaemonIPC)) {
                return (IRootDaemonIPC) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the framework's descriptor query, and it is answered without checking an
                // interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getVersion: {
                    // Reads the token the Proxy wrote first and fails the transaction if it
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getVersion();
                    // writeNoException must precede the result, matching the Proxy's order of
                    // readException and then readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_terminate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.terminate();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_broadcast: {
                    data.enforceInterface(DESCRIPTOR);
                    this.broadcast();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRootDaemonIPC {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getVersion() throws RemoteException {
                // Parcels come from a pool, and the finally block returns them even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    // If the remote side reported an exception in the reply, readException
                    // rethrows it here before any result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void terminate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so this blocks until the remote terminate
                    // returns.
                    mRemote.transact(TRANSACTION_terminate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void broadcast() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_broadcast, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public String getVersion() throws RemoteException;

    public void terminate() throws RemoteException;

    public void broadcast() throws RemoteException;

}
