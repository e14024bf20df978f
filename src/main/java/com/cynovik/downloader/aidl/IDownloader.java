/*
 * Defines a Binder interface that lets another process drive downloads: start, pause, resume and
 * remove tasks, query one task's status or info, list all tasks, and register a listener. Stub is
 * the service side: onTransact checks the interface token, reads the arguments in the order they
 * were written, calls the implementation, then writes a no-exception marker followed by the
 * result. Proxy is the client side: each method writes the token and arguments into pooled
 * Parcels, makes a blocking transact with the matching code, rethrows any remote exception, then
 * reads the result. asInterface chooses between the local Stub and a Proxy, so transaction codes
 * and argument order must stay identical on both sides.
 */
package com.cynovik.downloader.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloader extends IInterface {
    /**
     * The five strings are sent in parameter order and the Stub reads them back in that same
     * order; a null argument travels as a null string, and the boolean result comes back as the
     * int 1 or 0.
     */
    boolean startDownload(String url, String postData, String filename,
                          String targetPath, String tag) throws RemoteException;

    /**
     * 暂停下载任务。
     *
     * @param uid 下载文件的id
     * @return 暂停任务是否成功
     */
    boolean pauseDownload(String uid) throws RemoteException;

    /**
     * 恢复下载任务。
     *
     * @param uid 下载文件的id
     * @return 恢复任务是否成功
     */
    boolean resumeDownload(String uid) throws RemoteException;

    /**
     * 移除下载任务。
     *
     * @param uid        下载文件的id
     * @param deleteFile 是否删除下载文件
     * @return 移除是否成功
     */
    boolean removeDownload(String uid, boolean deleteFile) throws RemoteException;

    /**
     * 获取下载任务状态。
     *
     * @param uid 下载文件的id
     * @return 任务状态码
     */
    int getDownloadItemStatus(String uid) throws RemoteException;

    /**
     * 获取下载任务中的下载文件信息。
     *
     * @param uid 下载文件的id
     * @return 下载文件信息
     */
    Bundle getDownloadItemInfo(String uid) throws RemoteException;

    /**
     * 取得下载任务列表。
     *
     * @return 下载任务列表
     */
    Bundle[] getDownloadList() throws RemoteException;

    /**
     * 设定下载监听器。
     *
     * @param listener 下载监听器
     */
    void setDownloadListener(IDownloadListener listener) throws RemoteException;

    /**
     * The service subclasses this and implements the eight methods; the constructor registers the
     * object under DESCRIPTOR so that a caller in the same process gets it back from asInterface
     * directly.
     */
    abstract class Stub extends Binder implements IDownloader {
        /**
         * These codes pick the branch in onTransact and are sent by the matching Proxy method, so
         * a value changed on one side only would run the wrong method; any other code goes to
         * Binder's default handling.
         */
        static final int TRANSACTION_startDownload = 1;
        static final int TRANSACTION_pauseDownload = 2;
        static final int TRANSACTION_resumeDownload = 3;
        static final int TRANSACTION_removeDownload = 4;
        static final int TRANSACTION_getDownloadItemStatus = 5;
        static final int TRANSACTION_getDownloadItemInfo = 6;
        static final int TRANSACTION_getDownloadList = 7;
        static final int TRANSACTION_setDownloadListener = 8;

        /**
         * Every Proxy call writes this as the interface token, enforceInterface checks it on
         * arrival, and an INTERFACE_TRANSACTION query gets it as the reply.
         */
        private static final String DESCRIPTOR = "com.cynovik.downloader.aidl.IDownloader";

        public Stub() {
            // Attaching the interface is what lets queryLocalInterface in asInterface find this
            // object.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * 将IBinder转换为IDownloader。
         */
        public static IDownloader asInterface(IBinder obj) {
            // A null binder yields null, so callers must check the result before use.
            if (obj == null) {
                return null;
            }

            // In the same process, the attached Stub is found and calls go to it without any
            // Parcel; in any other case the remote binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloader) {
                return (IDownloader) iin;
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
                // This system query is answered with the descriptor and is not checked with
                // enforceInterface.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startDownload: {
                    // enforceInterface throws SecurityException when the token written by the
                    // caller does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the five reads map to url,
                    // postData, filename, targetPath and tag in the order the Proxy wrote them.
                    boolean result = this.startDownload(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_pauseDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.pauseDownload(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resumeDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.resumeDownload(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeDownload: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int, and any nonzero value counts as true.
                    boolean result = this.removeDownload(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDownloadItemStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int status = this.getDownloadItemStatus(data.readString());
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                }
                case TRANSACTION_getDownloadItemInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle res = this.getDownloadItemInfo(data.readString());
                    reply.writeNoException();
                    // A null Bundle cannot be written directly, so a leading 1 or 0 tells the
                    // Proxy whether a Bundle follows; flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
                    if (res != null) {
                        reply.writeInt(1);
                        res.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getDownloadList: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle[] result = this.getDownloadList();
                    reply.writeNoException();
                    // writeTypedArray writes a length of -1 for a null array, which
                    // createTypedArray on the Proxy side turns back into null.
                    reply.writeTypedArray(result, 1);
                    return true;
                }
                case TRANSACTION_setDownloadListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder and is wrapped again; a null binder gives a
                    // null listener.
                    this.setDownloadListener(IDownloadListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder, which handles its own system
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Each method obtains two Parcels and recycles them in finally, so they are returned to
         * the pool even when transact or readException throws.
         */
        private static class Proxy implements IDownloader {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean startDownload(String url, String postData, String filename, String targetPath,
                                         String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeString(postData);
                    data.writeString(filename);
                    data.writeString(targetPath);
                    data.writeString(tag);
                    // Flag 0 makes the call synchronous: it blocks until the remote onTransact has
                    // filled the reply.
                    mRemote.transact(TRANSACTION_startDownload, data, reply, 0);
                    // If the remote side wrote an exception instead of the no-exception marker, it
                    // is rethrown here before any result is read.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean pauseDownload(String uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_pauseDownload, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean resumeDownload(String uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_resumeDownload, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeDownload(String uid, boolean deleteFile) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    data.writeInt(deleteFile ? 1 : 0);
                    mRemote.transact(TRANSACTION_removeDownload, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDownloadItemStatus(String uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_getDownloadItemStatus, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getDownloadItemInfo(String uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uid);
                    mRemote.transact(TRANSACTION_getDownloadItemInfo, data, reply, 0);
                    reply.readException();
                    // The leading int is the presence flag written by the Stub; 0 means the
                    // service returned null.
                    return reply.readInt() != 0 ? Bundle.CREATOR
                            .createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle[] getDownloadList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDownloadList, data, reply, 0);
                    reply.readException();
                    // The array is read into a local before finally recycles reply, because the
                    // Parcel cannot be used afterwards.
                    result = reply.createTypedArray(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public void setDownloadListener(IDownloadListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, and the Stub's asInterface turns
                    // it back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_setDownloadListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
