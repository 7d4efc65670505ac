/*
 * Runs one `AirPlayServer` and keeps the Bonjour service details it publishes, for other code to
 * read. Building the single instance fills a `BonjourResponse` template, then creates the server
 * with a device descriptor and a publisher callback. When the server publishes the AirPlay or
 * AirTunes service, the callback copies the port, name and TXT records into that template.
 * `getBonjourResponse` hands out a fresh copy. The remaining methods log and forward start, stop,
 * key-frame and close requests to the server.
 */
package com.renvivex.easiair.server.util;

import android.text.TextUtils;

import com.evrebex.tv.airplay.AirPlayServer;
import com.evrebex.tv.airplay.FeatureModifier;
import com.evrebex.tv.airplay.IAirPlayServicePublisher;
import com.evrebex.tv.airplay.utils.AirPlayDeviceDescriptorBuilder;
import com.renvivex.easiair.protocol.airplay.BonjourResponse;
import com.renvivex.easiair.server.AirPlayServiceFactoryImpl;
import com.renvivex.log.Logger;

import java.util.HashMap;

import org.json.JSONObject;

public class AirPlayHelper {
    private static final String LOG_TAG = "AirPlayHelper";

    private static volatile AirPlayHelper instance;

    private BonjourResponse bonjourResponse;

    private AirPlayServer server;

    private AirPlayHelper() {
        // Must be created before `setupServer`, because the publisher callbacks write into this
        // object.
        bonjourResponse = SystemUtil.newMessageOfType(BonjourResponse.class, (byte) 5, (byte) 101);
        setupServer();
    }

    public static AirPlayHelper getInstance() {
        if (instance == null) {
            synchronized (AirPlayHelper.class) {
                if (instance == null) {
                    instance = new AirPlayHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Strips colons from the device id and parses the rest as hex (upper-cased, as fromHex reads
     * only upper-case digits). Each byte becomes 0..255, like the fallback.
     */
    private int[] getMacBytes() {
        String mac = SystemUtil.getDeviceId();
        Logger.debug(LOG_TAG, "getMac: " + mac);
        int[] macInts;
        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which gives six bytes read as 170,
        // 187, 204, 221, 238, 255.
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.replaceAll(":", "").toUpperCase();
            // Checked again because an id made only of colons is empty once they are stripped; it
            // then gets the same fallback as a null or empty id.
            if (!TextUtils.isEmpty(mac)) {
                byte[] buffer = ConvertUtils.fromHex(mac);
                macInts = new int[buffer.length];
                for (int i = 0; i < macInts.length; i++) {
                    macInts[i] = buffer[i] & 0xFF;
                }
            } else {
                macInts = new int[]{0x38, 0xbc, 0x1a, 0xb1, 0x68, 0x81};
            }
        } else {
            macInts = new int[]{0x38, 0xbc, 0x1a, 0xb1, 0x68, 0x81};
        }
        return macInts;
    }

    private void setupServer() {
        AirPlayDeviceDescriptorBuilder builder = new AirPlayDeviceDescriptorBuilder();
        builder.setDeviceName("SWST")
            .setUUID(SystemUtil.getDeviceUuid())
            .setMac(getMacBytes())
            .setEdid(new int[0x100]);
        server = AirPlayServer.create(builder.build(), AirPlayServiceFactoryImpl.getInstance(), new IAirPlayServicePublisher() {
            @Override
            public boolean publish(String serviceId, String domain, String name, int port, HashMap<String, String> map) {
                // Only the AirPlay service carries a port into the response. For AirTunes only the
                // name and TXT are kept, and other service ids are ignored while still reporting
                // success.
                if ("__service_airplay__".equals(serviceId)) {
                    updateAirplayService(port, name, map);
                } else if ("__service_airtunes__".equals(serviceId)) {
                    updateAirtunesService(name, map);
                }
                return true;
            }

            @Override
            public boolean remove(String serviceId) {
                // Removal leaves the stored response unchanged and always reports success.
                return true;
            }
        }, 10, new FeatureModifier().useOwnAacEldDecoder());
    }

    private void updateAirplayService(int port, String name, HashMap<String, String> info) {
        bonjourResponse.setPort(port);
        bonjourResponse.setAirplayName(name);
        // The TXT map is stored as a JSON object string, for example {"k":"v"} for a one-entry
        // map.
        bonjourResponse.setAirplayTxt(new JSONObject(info).toString());
    }

    private void updateAirtunesService(String name, HashMap<String, String> info) {
        bonjourResponse.setAirtunesName(name);
        bonjourResponse.setAirtunesTxt(new JSONObject(info).toString());
    }

    public BonjourResponse getBonjourResponse() {
        // Builds a new message with the same constructor arguments and copies the five fields, so
        // callers never hold the stored template itself.
        BonjourResponse response = SystemUtil.newMessageOfType(BonjourResponse.class, (byte) 5, (byte) 101);
        response.setPort(bonjourResponse.getPort());
        response.setAirplayName(bonjourResponse.getAirplayName());
        response.setAirplayTxt(bonjourResponse.getAirplayTxt());
        response.setAirtunesName(bonjourResponse.getAirtunesName());
        response.setAirtunesTxt(bonjourResponse.getAirtunesTxt());
        return response;
    }

    public void startServer() {
        Logger.debug(LOG_TAG, "startServer");
        server.start();
    }

    public void stopServer() {
        Logger.debug(LOG_TAG, "stopServer");
        server.stop();
    }

    public void requestKeyFrame(String airplaySessionId) {
        Logger.debug(LOG_TAG, "requestKeyFrame: " + airplaySessionId);
        server.requestKeyFrame(airplaySessionId);
    }

    public void closeConnection(String airplaySessionId) {
        Logger.debug(LOG_TAG, "closeConnection: " + airplaySessionId);
        server.closeConnection(airplaySessionId);
    }
}
