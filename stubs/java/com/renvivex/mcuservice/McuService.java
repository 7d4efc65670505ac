// Stand-in for the TV's vendor MCU service (package com.renvivex.mcuservice) that libmcuservice binds to; serves the OSD no-touch areas.
package com.renvivex.mcuservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.renvivex.libmcuservice.aidl.IBootChannelService;
import com.renvivex.libmcuservice.aidl.IChannelService;
import com.renvivex.libmcuservice.aidl.IDeviceDetectService;
import com.renvivex.libmcuservice.aidl.IEthernetService;
import com.renvivex.libmcuservice.aidl.IFactoryService;
import com.renvivex.libmcuservice.aidl.IHardwareService;
import com.renvivex.libmcuservice.aidl.IKeyLockerService;
import com.renvivex.libmcuservice.aidl.IMcuService;
import com.renvivex.libmcuservice.aidl.IOsdService;
import com.renvivex.libmcuservice.aidl.IPowerService;
import com.renvivex.libmcuservice.aidl.IQueryPcStateService;
import com.renvivex.libmcuservice.aidl.IRemoteService;
import com.renvivex.libmcuservice.aidl.ISelfCheckService;
import com.renvivex.libmcuservice.aidl.ISerialService;
import com.renvivex.libmcuservice.aidl.IServiceCallback;
import com.renvivex.libmcuservice.aidl.ISignalDetectService;
import com.renvivex.libmcuservice.aidl.ITemperatureService;
import com.renvivex.libmcuservice.aidl.ITimerService;
import com.renvivex.libmcuservice.aidl.ITouchService;
import com.renvivex.libmcuservice.aidl.IVersionService;
import com.renvivex.libmcuservice.constant.IOsdConstants;
import com.renvivex.libmcuservice.model.NoTouchArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registers client packages under ids and keeps the touch frame's no-touch areas. Only the OSD
 * sub-service is served; the other getters return null.
 */
public class McuService extends Service {

    private final McuBinder binder = new McuBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class McuBinder extends IMcuService.Stub {
        private final Map<String, String> names = new HashMap<>();
        private int nextName;
        private final OsdService osd = new OsdService(this);

        @Override
        public synchronized String registerName(String pkg) {
            String id = pkg + "#" + (++nextName);
            names.put(id, pkg);
            return id;
        }

        @Override
        public synchronized void unRegisterName(String id) {
            names.remove(id);
        }

        synchronized boolean isRegistered(String id) {
            return names.containsKey(id);
        }

        /** A copy of the areas the OSD service holds, by id. */
        public Map<Byte, NoTouchArea> getAreas() {
            synchronized (osd) {
                return new TreeMap<>(osd.areas);
            }
        }

        @Override
        public IOsdService getOsdService() {
            return osd;
        }

        @Override
        public IBootChannelService getBootChannelService() {
            return null;
        }

        @Override
        public IChannelService getChannelService() {
            return null;
        }

        @Override
        public IDeviceDetectService getDeviceDetectService() {
            return null;
        }

        @Override
        public IEthernetService getEthernetService() {
            return null;
        }

        @Override
        public IFactoryService getFactoryService() {
            return null;
        }

        @Override
        public IHardwareService getHardwareService() {
            return null;
        }

        @Override
        public IKeyLockerService getKeyLockerService() {
            return null;
        }

        @Override
        public IQueryPcStateService getQueryPcStateService() {
            return null;
        }

        @Override
        public IPowerService getPowerService() {
            return null;
        }

        @Override
        public IRemoteService getRemoteService() {
            return null;
        }

        @Override
        public ISelfCheckService getSelfCheckService() {
            return null;
        }

        @Override
        public ISignalDetectService getSignalDetectService() {
            return null;
        }

        @Override
        public ISerialService getSerialService() {
            return null;
        }

        @Override
        public ITemperatureService getTemperatureService() {
            return null;
        }

        @Override
        public ITimerService getTimerService() {
            return null;
        }

        @Override
        public ITouchService getTouchService() {
            return null;
        }

        @Override
        public IVersionService getVersionService() {
            return null;
        }
    }

    /**
     * Actions 36 add or update, 37 delete, 38 query one, 39 query all; each answer goes to every
     * registered callback under the same action.
     */
    static class OsdService extends IOsdService.Stub {
        private final McuBinder mcu;
        private final List<IServiceCallback> callbacks = new ArrayList<>();
        final Map<Byte, NoTouchArea> areas = new TreeMap<>();

        OsdService(McuBinder mcu) {
            this.mcu = mcu;
        }

        @Override
        public synchronized void registerCallback(IBinder token, String pkg, IServiceCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public synchronized void unregisterCallback(String pkg, IServiceCallback callback) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).asBinder() == callback.asBinder()) {
                    callbacks.remove(i);
                }
            }
        }

        @Override
        public void sendMessage(String id, int action, Bundle data) throws RemoteException {
            Bundle answer = new Bundle();
            synchronized (this) {
                IOsdConstants.ACK ack = IOsdConstants.ACK.SUCCESS;
                byte areaId = data.getByte(IOsdConstants.KEY_AREA_ID, (byte) IOsdConstants.NO_TOUCH_AREA_DEFAULT_ID_VALUE);
                if (!mcu.isRegistered(id)) {
                    ack = IOsdConstants.ACK.ID_ERROR;
                } else if (action == IOsdConstants.ACTION_ADD_AREA) {
                    NoTouchArea area = (NoTouchArea) data.getSerializable(IOsdConstants.KEY_NON_OPREATION_AREA);
                    areaId = area.mId;
                    if (area.mLeftTopX >= area.mRightBottomX || area.mLeftTopY >= area.mRightBottomY) {
                        ack = IOsdConstants.ACK.AREA_NOT_MATCH_RULES;
                    } else if (areaId == IOsdConstants.NO_TOUCH_AREA_DEFAULT_ID_VALUE) {
                        areaId = 0;
                        while (areas.containsKey(areaId)) {
                            areaId++;
                        }
                    } else if (!areas.containsKey(areaId)) {
                        ack = IOsdConstants.ACK.AREA_NOT_EXIST;
                    }
                    if (ack == IOsdConstants.ACK.SUCCESS) {
                        area.setId(areaId);
                        areas.put(areaId, area);
                    }
                } else if (action == IOsdConstants.ACTION_DELETE_AREA) {
                    if (areas.remove(areaId) == null) {
                        ack = IOsdConstants.ACK.AREA_NOT_EXIST;
                    }
                } else if (action == IOsdConstants.ACTION_QUERY_SPECIFIC_AREA) {
                    if (areas.containsKey(areaId)) {
                        answer.putSerializable(IOsdConstants.KEY_NON_OPREATION_AREA, areas.get(areaId));
                    } else {
                        ack = IOsdConstants.ACK.AREA_NOT_EXIST;
                    }
                } else if (action == IOsdConstants.ACTION_QUERY_ALL_AREA) {
                    int[] ids = new int[areas.size()];
                    int i = 0;
                    for (Byte key : areas.keySet()) {
                        ids[i++] = key;
                    }
                    answer.putInt(IOsdConstants.KEY_AREA_NUMS, ids.length);
                    answer.putIntArray(IOsdConstants.KYE_ALL_AREA_IDS, ids);
                } else {
                    return;
                }
                answer.putInt(IOsdConstants.KEY_ANSWERD_ACK, ack.ordinal());
                answer.putInt(IOsdConstants.KEY_AREA_ID, areaId);
            }
            for (IServiceCallback callback : snapshot()) {
                callback.onCallback(action, answer);
            }
        }

        private synchronized List<IServiceCallback> snapshot() {
            return new ArrayList<>(callbacks);
        }
    }
}
