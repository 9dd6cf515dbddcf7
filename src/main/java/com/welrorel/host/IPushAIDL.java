/*
 * Binder interface with one call, execute(int status), usable in-process or across processes. Stub
 * is the receiving side: implementations extend it, and onTransact unpacks incoming calls into
 * execute. asInterface gives clients either the local Stub itself or a Proxy that packs the call
 * into a Parcel and sends it through the remote binder.
 */
package com.welrorel.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushAIDL extends IInterface {
    abstract class Stub extends Binder implements IPushAIDL {

        private static final String DESCRIPTOR = "com.welrorel.host.IPushAIDL";

        public Stub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface find this object, so
            // same-process callers skip the Parcel path.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * 转换IPushAIDL接口类型(需要在绑定服务里用到)
         */
        public static IPushAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPushAIDL) {
                return (IPushAIDL) iin;
            }
            // A binder from another process has no local interface, so calls go through Proxy.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

         @Override
         public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
         throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
            reply.writeString(DESCRIPTOR);
            return true;
            }
            case TRANSACTION_execute: {
            // Rejects the call unless the caller wrote the same DESCRIPTOR token first, as
            // Proxy.execute does.
            data.enforceInterface(DESCRIPTOR);
            int _arg0;
            _arg0 = data.readInt();
            this.execute(_arg0);
            reply.writeNoException();
            return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
         }

         static final int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION + 0;

         private static class Proxy implements IPushAIDL
        {
         private IBinder mRemote;

         Proxy(IBinder remote) {
             mRemote = remote;
            }

             @Override
             public IBinder asBinder()
            {
             return mRemote;
            }

             public String getInterfaceDescriptor() {
             return DESCRIPTOR;
            }

             @Override
             public void execute(int status)
        throws RemoteException
            {
             Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Write order (token, then status) must match the reads in onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // Flags 0 is a blocking two-way call; readException then rethrows an exception
                    // the remote side wrote.
                    mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    _reply.readException();
                } finally {
                 _reply.recycle();
                 _data.recycle();
                }
            }
        }
    }
    void execute(int status) throws RemoteException;
}
