/*
 * Declares the callbacks a download service uses to report each tagged task's progress to another
 * process, along with the binder code that carries those calls. Stub.asInterface turns an IBinder
 * into an IDownloadListener. It returns the Stub object itself when the binder lives in this
 * process, and a Proxy otherwise. Each Proxy method writes the descriptor token and then its
 * arguments into a Parcel, sends the Parcel under the method's transaction code and rethrows any
 * exception recorded in the reply. Stub.onTransact reads the same values in the same order and
 * calls the implementation. The parcel carries no names, so the codes and the argument order on
 * the two sides must match.
 */
package com.cynovik.downloader.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the download service, each for the task with the given tag.
 */
public interface IDownloadListener extends IInterface {
    /**
     * fileSize is the size the downloader found, or -1 when the server sent no length.
     */
    void onStart(String tag, int fileSize) throws RemoteException;

    /**
     * downloadSize counts all bytes written so far, including bytes kept from before a resume.
     */
    void onProgress(String tag, int downloadSize, int fileSize) throws RemoteException;

    /**
     * DownloadService passes the absolute path of the saved file.
     */
    void onFinish(String tag, String filePath) throws RemoteException;

    /**
     * errorCode is the downloader's own code, for example 1003 when its size request fails.
     */
    void onError(String tag, int errorCode) throws RemoteException;

    void onPause(String tag) throws RemoteException;

    void onRemove(String tag) throws RemoteException;

    /**
     * Receiving side: an implementation subclasses Stub, fills in the six callbacks and passes the
     * Stub as a binder.
     */
    abstract class Stub extends Binder implements IDownloadListener {
        /**
         * Stub.onTransact and Proxy both use these codes. Renumbering one breaks any peer built
         * with the old numbers.
         */
        static final int TRANSACTION_onStart = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onFinish = 3;
        static final int TRANSACTION_onError = 4;
        static final int TRANSACTION_onPause = 5;
        static final int TRANSACTION_onRemove = 6;

        /**
         * Proxy writes this token at the front of every call, and enforceInterface checks it.
         * queryLocalInterface also uses it as the lookup key.
         */
        private static final String DESCRIPTOR = "com.cynovik.downloader.aidl.IDownloadListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
            // process hands it back directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null.
         */
        public static IDownloadListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the listener is the Stub itself, so calls become plain Java
            // calls with no parceling.
            if (iin != null && iin instanceof IDownloadListener) {
                return (IDownloadListener) iin;
            }

            // A binder from another process is wrapped, and every call on the wrapper becomes a
            // transaction.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a query for the interface name without checking a token.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStart: {
                    // Rejects the call with a SecurityException if the token at the front of the
                    // parcel differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads tag and then fileSize, in the order Proxy.onStart wrote them.
                    this.onStart(data.readString(), data.readInt());
                    // Writes an empty status, so the caller's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // The first int is downloadSize and the second is fileSize, as
                    // Proxy.onProgress writes them.
                    this.onProgress(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinish(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onPause(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRemove: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onRemove(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling side: turns each callback into a transaction on the remote binder.
         */
        private static class Proxy implements IDownloadListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder lets the proxy be passed on through another call.
                return mRemote;
            }

            @Override
            public void onStart(String tag, int fileSize) throws RemoteException {
                // Both parcels come from the pool. The finally block returns them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeInt(fileSize);
                    // Flags 0 makes the call synchronous, so the service thread waits until the
                    // listener's method returns.
                    mRemote.transact(TRANSACTION_onStart, data, reply, 0);
                    // Rethrows an exception the remote side recorded in the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(String tag, int downloadSize, int fileSize) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeInt(downloadSize);
                    data.writeInt(fileSize);
                    mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFinish(String tag, String filePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeString(filePath);
                    mRemote.transact(TRANSACTION_onFinish, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(String tag, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPause(String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    mRemote.transact(TRANSACTION_onPause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRemove(String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    mRemote.transact(TRANSACTION_onRemove, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
