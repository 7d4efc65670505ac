/*
 * Holds one process-wide PeerConnectionFactory for the peer connections. The constructor
 * initializes WebRTC's Android globals with the application context and then overwrites WebRTC's
 * list of hardware VP8 decoder name prefixes. The factory itself is created lazily on the first
 * getFactory call.
 */
package com.renvivex.easiair.server.webrtc;

import com.renvivex.easiair.server.AppContext;
import com.renvivex.log.Logger;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.webrtc.MediaCodecVideoDecoder;
import org.webrtc.PeerConnectionFactory;

public class PeerFactory {
    private static final String TAG = PeerFactory.class.getSimpleName();
    private static final String[] hwCodecPrefixes =
            new String[]{"OMX.rk.video_decoder.", "OMX.qcom.", "OMX.Intel.", "OMX.Exynos."};
    private static volatile PeerFactory instance;
    private PeerConnectionFactory factory;

    /**
     * Double-checked locking on the volatile field builds the instance at most once across
     * threads.
     */
    public static PeerFactory getInstance() {
        if (instance == null) {
            synchronized (PeerFactory.class) {
                if (instance == null) {
                    instance = new PeerFactory();
                }
            }
        }
        return instance;
    }
    
    public PeerFactory() {
        PeerConnectionFactory.initializeAndroidGlobals(AppContext.getContext().getApplicationContext(), true);
        injectVp8HwCodecPrefixes();
    }

    public void dispose() {

        if (factory != null) {
            Logger.d(TAG, "Closing peer connection factory.");
            factory.dispose();
            factory = null;
        }

    }

    public PeerConnectionFactory getFactory() {
        // dispose() sets the field to null, so the next call builds a fresh factory.
        if (factory == null) {
            factory = new PeerConnectionFactory(null);
        }
        return factory;
    }
    
    // Replaces WebRTC's list of accepted hardware VP8 decoder prefixes via reflection.
    private void injectVp8HwCodecPrefixes() {
        // Any reflection failure, such as a missing field, is printed and swallowed, so
        // construction still completes.
        try {
            Logger.d(TAG, Arrays.toString(MediaCodecVideoDecoder.class.getDeclaredFields()));
            Field field = MediaCodecVideoDecoder.class.getDeclaredField("supportedVp8HwCodecPrefixes");
            field.setAccessible(true);
            field.set(null, hwCodecPrefixes);
            String[] prefixes = (String[]) field.get(null);
            Logger.d(TAG, "reflectWebrtcMediaCodec: " + Arrays.toString(prefixes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
