/*
 * Declares a connection channel: start and stop it, handle an incoming Message together with a
 * BaseModule session, send an event with arguments through send or send2, and return the session.
 */
package com.renvivex.easiair.server.connection;

import com.renvivex.core.bus.Event;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.module.BaseModule;

public interface ConnectionChannel {
    void start();
    void stop();
    void handleMessage(Message message, BaseModule session);
    void send(Event event, Object... args);
    void send2(Event event, Object... args);
    BaseModule getSession();
}
