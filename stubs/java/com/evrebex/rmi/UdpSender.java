// Stand-in for com.evrebex.rmi (remote input library, not served): sends input events as UDP datagrams to a uinput daemon.
package com.evrebex.rmi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class UdpSender implements ISender {
    private final String host;
    private final int port;
    private DatagramSocket socket;

    public UdpSender(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** One datagram per event: u16 type, u16 code, i32 value, big-endian. */
    @Override
    public synchronized boolean write(int type, int code, int value) {
        byte[] data = ByteBuffer.allocate(8).putShort((short) type).putShort((short) code).putInt(value).array();
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
