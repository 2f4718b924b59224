/*
 * Defines the binder interface used to drive the root-side process. Its update call carries a
 * command byte and an optional ControlSetting, and terminate ends the process. Stub is the
 * receiving side: an implementation extends it, and onTransact unpacks each parcel and calls that
 * implementation's update or terminate. Proxy is the calling side and writes arguments in exactly
 * the order onTransact reads them, under transaction codes 1 and 2. asInterface chooses between a
 * local object and a Proxy, and Default is an implementation whose calls do nothing.
 */
package eu.chainfire.lumen.root;

/** Inter-process communications */
public interface IPC extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements eu.chainfire.lumen.root.IPC {
        /**
         * Each Proxy call writes this as its interface token and onTransact enforces it, so both
         * ends must use the identical string.
         */
        private static final java.lang.String DESCRIPTOR = "eu.chainfire.lumen.root.IPC";
        static final int TRANSACTION_terminate = 2;
        static final int TRANSACTION_update = 1;

        /**
         * Registers this object under the descriptor so that queryLocalInterface finds it when
         * caller and implementation share a process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when it lives in this process.
         * Otherwise it wraps the binder in a Proxy that marshals every call.
         */
        public static eu.chainfire.lumen.root.IPC asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof eu.chainfire.lumen.root.IPC))) {
                return ((eu.chainfire.lumen.root.IPC) iin);
            }
            return new eu.chainfire.lumen.root.IPC.Stub.Proxy(obj);
        }

        public static eu.chainfire.lumen.root.IPC getDefaultImpl() {
            return eu.chainfire.lumen.root.IPC.Stub.Proxy.sDefaultImpl;
        }

        /**
         * The fallback can be set only once. The method returns false and keeps the existing value
         * if one is already set or if impl is null.
         */
        public static boolean setDefaultImpl(eu.chainfire.lumen.root.IPC impl) {
            if ((eu.chainfire.lumen.root.IPC.Stub.Proxy.sDefaultImpl == null) && (impl != null)) {
                eu.chainfire.lumen.root.IPC.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Descriptor queries are answered with the descriptor string.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_update: {
                    // Reads in the order Proxy.update writes: the token, the command byte, then an
                    // int flag. A nonzero flag means a ControlSetting follows, and 0 means null.
                    data.enforceInterface(DESCRIPTOR);
                    byte _arg0;
                    _arg0 = data.readByte();
                    eu.chainfire.lumen.drivers.ControlSetting _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = eu.chainfire.lumen.drivers.ControlSetting.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.update(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_terminate: {
                    data.enforceInterface(DESCRIPTOR);
                    this.terminate();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes other than 1 and 2 fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements eu.chainfire.lumen.root.IPC {
            /**
             * A static fallback shared by all proxies, set through Stub.setDefaultImpl and used
             * only when transact returns false.
             */
            public static eu.chainfire.lumen.root.IPC sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void update(byte command, eu.chainfire.lumen.drivers.ControlSetting controlSetting) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(command);
                    // The 1/0 flag lets a null setting travel; onTransact checks it before
                    // deciding whether to unparcel.
                    if ((controlSetting != null)) {
                        _data.writeInt(1);
                        controlSetting.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // If transact reports failure and a default implementation exists, the call is
                    // made on that local object instead. Otherwise readException rethrows any
                    // exception the remote side recorded.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_update, _data, _reply, 0);
                    if (!_status && eu.chainfire.lumen.root.IPC.Stub.getDefaultImpl() != null) {
                        eu.chainfire.lumen.root.IPC.Stub.getDefaultImpl().update(command, controlSetting);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including the early fallback return
                    // and thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void terminate() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_terminate, _data, _reply, 0);
                    if (!_status && eu.chainfire.lumen.root.IPC.Stub.getDefaultImpl() != null) {
                        eu.chainfire.lumen.root.IPC.Stub.getDefaultImpl().terminate();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void update(byte command, eu.chainfire.lumen.drivers.ControlSetting controlSetting) throws android.os.RemoteException;

    public void terminate() throws android.os.RemoteException;

    /**
     * All methods do nothing and asBinder returns null; an instance can be handed to
     * setDefaultImpl.
     */
    class Default implements eu.chainfire.lumen.root.IPC {
        @Override
        public void update(byte command, eu.chainfire.lumen.drivers.ControlSetting controlSetting) throws android.os.RemoteException {
        }

        @Override
        public void terminate() throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
