// Stand-in for the vendor input-injection link (com.evrebex.rmi): sends each input event as one datagram to the uinput daemon.
package com.evrebex.rmi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Each event is 8 bytes, big-endian: u16 type, u16 code, s32 value (the fields of a Linux
 * struct input_event after its time stamp).
 */
public class UdpSender implements ISender {

    private final InetSocketAddress target;
    private DatagramSocket socket;

    public UdpSender(String host, int port) {
        target = new InetSocketAddress(host, port);
    }

    @Override
    public synchronized boolean open() {
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized boolean write(int type, int code, int value) {
        if (socket == null) {
            return false;
        }
        byte[] event = ByteBuffer.allocate(8).putShort((short) type).putShort((short) code).putInt(value).array();
        try {
            socket.send(new DatagramPacket(event, event.length, target));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
