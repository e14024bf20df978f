package com.cynovik.downloader.network;

/**
 * A request owner that can be cancelled; HttpConn clears the flag when a connection is made for it.
 */
public interface DoCancelInterface {
    void setCancel(boolean cancel);
}
