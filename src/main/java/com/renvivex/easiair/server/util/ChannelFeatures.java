/*
 * Static helpers for per-session cleanup and build and settings checks. `dispatchToEvents`
 * unregisters the nine handler and module types for one session id from the shared `EventBus`. The
 * mode checks read boolean preferences that default to false. The channel checks compare the
 * `R.string.channel` resource with a fixed name.
 */
package com.renvivex.easiair.server.util;

import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.AppContext;
import com.renvivex.easiair.server.handler.AirplaySession;
import com.renvivex.easiair.server.handler.CommandModule;
import com.renvivex.easiair.server.handler.ControlledRemoteControlHandler;
import com.renvivex.easiair.server.handler.ImageModule;
import com.renvivex.easiair.server.handler.RemoteControlHandler;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.handler.ScreenModule;
import com.renvivex.easiair.server.handler.ScreenShareSession;
import com.renvivex.easiair.server.handler.VideoModule;
import com.renvivex.screensharepro.server.R;

public class ChannelFeatures {

    private ChannelFeatures() {

    }

    /**
     * Despite the name, only unregistration is done. The session id is passed to each of the nine
     * `unregisterModule` calls, so every module type bound to that session is detached.
     */
    public static void dispatchToEvents(String sessionId) {
        EventBus.getInstance().unregisterModule(AirplaySession.class, sessionId);
        EventBus.getInstance().unregisterModule(RemoteControlHandler.class, sessionId);
        EventBus.getInstance().unregisterModule(CommandModule.class, sessionId);
        EventBus.getInstance().unregisterModule(ImageModule.class, sessionId);
        EventBus.getInstance().unregisterModule(ScreenModule.class, sessionId);
        EventBus.getInstance().unregisterModule(RemoteDesktopHandler.class, sessionId);
        EventBus.getInstance().unregisterModule(VideoModule.class, sessionId);
        EventBus.getInstance().unregisterModule(ControlledRemoteControlHandler.class, sessionId);
        EventBus.getInstance().unregisterModule(ScreenShareSession.class, sessionId);
    }


    public static boolean isMasteringMode() {
        // Returns false when the preference has never been written.
        return SharedPrefs.getBoolean("mastering_mode", false);
    }

    public static boolean isAdvancedPinMode() {
        return SharedPrefs.getBoolean("advanced_pin_code_mode", false);
    }

    public static boolean isClever() {
        // The four channel checks compare one resource against distinct names, so at most one of
        // them is true, and none is true for any other value.
        return "clever".equals(AppContext.getContext().getString(R.string.channel));
    }

    public static boolean isCollage() {
        return "collage".equals(AppContext.getContext().getString(R.string.channel));
    }

    public static boolean isOversea() {
        return "oversea".equals(AppContext.getContext().getString(R.string.channel));
    }

    public static boolean isGeneral() {
        return "general".equals(AppContext.getContext().getString(R.string.channel));
    }

    /**
     * The channel pairs the activation gate accepts: the general build is the primary channel,
     * the oversea build the secondary one (see FlavorUtils for the customers).
     */
    public static boolean isPrimaryChannel() {
        return isGeneral();
    }

    public static boolean isSecondaryChannel() {
        // Delegates to `isOversea`, so it is true only when the channel resource equals "oversea".
        return isOversea();
    }
}
