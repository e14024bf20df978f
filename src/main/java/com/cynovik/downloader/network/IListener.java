package com.cynovik.downloader.network;

/**
 * Told by HttpConn when a request fails: code is one of HttpConn.CONN_*.
 */
public interface IListener {
    void onError(int code, int arg1, int arg2);
}
