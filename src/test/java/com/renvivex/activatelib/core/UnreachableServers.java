/*
 * A JUnit rule that, before each test, opens a server socket on a free loopback port, starts a
 * thread that accepts each connection, counts it and closes it at once, and points the http and
 * https proxy system properties at that port. After the test it clears those properties, then
 * closes the socket so the blocked accept throws and the thread ends, and joins that thread.
 */
package com.renvivex.activatelib.core;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the register, licence and report servers out of reach: the proxy settings send every
 * HTTP(S) request to a loopback port that counts the connection and closes it unanswered.
 */
public class UnreachableServers extends ExternalResource {

    private static final String[] SCHEMES = {"http", "https"};
    private final AtomicInteger requests = new AtomicInteger();
    private ServerSocket refuser;
    private Thread acceptor;

    public int requests() {
        return requests.get();
    }

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which getLocalPort reads back when the proxy
        // properties are set; 50 is the connection backlog.
        refuser = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = refuser.accept();
                    requests.incrementAndGet();
                    socket.close();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        acceptor.start();
        for (String scheme : SCHEMES) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(refuser.getLocalPort()));
        }
    }

    @Override
    protected void after() {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        try {
            // Closing comes before join because closing is what ends the thread: accept throws an
            // IOException, the loop exits, and join can then return.
            refuser.close();
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
