/*
 * Answers questions about remote-control senders by asking ModuleRegistry for the modules
 * registered under ControlledRemoteControlHandler, and can end all of their sessions from the TV
 * side.
 */
package com.renvivex.easiair.server.util;

import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.module.ModuleRegistry;
import com.renvivex.easiair.server.module.RemoteControlModule;

import java.util.List;

public class ConnectionManager {

    /**
     * Volatile, so a thread that sees the field set by the double-checked locking in getInstance
     * also sees a fully built object.
     */
    private static volatile ConnectionManager INSTANCE = null;

    /**
     * Created lazily. The manager holds no state of its own, and every query goes to
     * ModuleRegistry.
     */
    public static ConnectionManager getInstance() {
        if (INSTANCE == null) {
            synchronized (ConnectionManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConnectionManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * True when no remote-control module is registered.
     */
    public boolean hasNoDevices() {
        return ModuleRegistry.getInstance().hasNoModule(ControlledRemoteControlHandler.class);
    }

    public void disconnectAll() {
        List<RemoteControlModule> devices = getDevices();
        // A null list from the registry counts as no devices.
        if (null != devices) {
            for (RemoteControlModule device : devices) {
                // fromServer is true because the TV ends these sessions; animation is false.
                device.onFinish(true, false);
            }
        }
    }

    public List<RemoteControlModule> getDevices() {
        return ModuleRegistry.getInstance().getModules(ControlledRemoteControlHandler.class);
    }
}
