package com.renvivex.easiair.server.util;

import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.module.ModuleRegistry;

/**
 * Tells whether a sender is the one this TV's screen is mirrored to (it has a MirroringModule).
 */
public class MirroringClientManager {

    private static volatile MirroringClientManager instance;

    public static MirroringClientManager getInstance() {
        if (instance == null) {
            synchronized (MirroringClientManager.class) {
                if (instance == null) {
                    instance = new MirroringClientManager();
                }
            }
        }
        return instance;
    }

    public boolean isMirroringClient(String ip) {
        return ModuleRegistry.getInstance().getModule(RemoteDesktopHandler.class, ip) != null;
    }
}
