/*
 * Callback that receives a connection state as a plain integer code.
 */
package com.renvivex.easiair.server.connection;

public interface StatusListener {
    void onStateChanged(int stateCode);
}
