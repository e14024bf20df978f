/*
 * Receives heading values as text over UDP on a fixed local port and forwards each parsed value to
 * a NavigationCallback. The constructor binds the socket and starts the receive thread, so values
 * flow as soon as it returns, and release ends the loop.
 */
package com.cynovik.museum.navigation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class BuriNaviOrientation implements OrientationGetter, Runnable {
    private final DatagramSocket mSocket;
    private final NavigationCallback mNavigationCallback;
    private volatile boolean interrupted;

    private static final String TAG = BuriNaviOrientation.class.getName();

    public BuriNaviOrientation(NavigationCallback navigationCallback) throws SocketException {
        mSocket = new DatagramSocket(5200);
        mNavigationCallback = navigationCallback;
        new Thread(this, "buri-navi-receive").start();
    }

    public void run() {
        byte[] buff = new byte[1024];
        final DatagramPacket packet = new DatagramPacket(buff, buff.length);
        // The flag is volatile because release sets it from another thread.
        while (!interrupted) {
            try {
                mSocket.receive(packet);
                String data = new String(packet.getData(), 0, packet.getLength());

                // Text after the marker is parsed, e.g. "x,bDir,42.5" gives 42.5; packets without
                // the marker, or with a value that is not a number, are skipped.
                String[] fields = data.split("bDir,");
                if (fields.length > 1) {
                    if (fields[1].length()>0) {
                        try {
                            mNavigationCallback.onNewOrientation(Float.parseFloat(fields[1]));
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        // Closing the socket makes a blocked receive throw; the loop then sees the flag and exits.
        interrupted = true;
        mSocket.close();
    }
}
