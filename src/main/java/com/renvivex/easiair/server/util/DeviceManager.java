package com.renvivex.easiair.server.util;

import com.renvivex.easiair.server.device.Device;
import com.renvivex.easiair.server.device.DeviceRegistry;
import com.renvivex.easiair.server.model.DeviceType;

import java.util.List;

public class DeviceManager {

    private static DeviceManager INSTANCE = null;

    /**
     * Created lazily. The manager holds no state of its own, and every query goes to
     * DeviceRegistry.
     */
    public static DeviceManager getInstance() {
        if (INSTANCE == null) {
            synchronized (DeviceManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceManager();
                }
            }
        }
        return INSTANCE;
    }

    public boolean hasDevices() {
        return DeviceRegistry.getInstance().contains(DeviceType.class);
    }

    /**
     * An empty device list returns true, since no device has a different name. Names are compared
     * exactly.
     */
    public boolean allDevicesNamed(String serviceName) {
        List<Device> devices = DeviceRegistry.getInstance().getDevices(DeviceType.class);
        for (Device device : devices) {
            if (!device.getServiceName().equals(serviceName)) {
                return false;
            }
        }
        return true;
    }

    public void disconnectAll() {
        List<Device> devices = DeviceRegistry.getInstance().getDevices(DeviceType.class);
        // A null list means there is nothing to disconnect.
        if (null != devices) {
            for (Device device : devices) {
                device.disconnect(true, false);
            }
        }
    }

    public List<Device> getDevices() {
        return DeviceRegistry.getInstance().getDevices(DeviceType.class);
    }
}
