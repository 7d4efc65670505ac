package com.renvivex.libmcuservice.aidl;

import com.renvivex.libmcuservice.aidl.IBootChannelService;
import com.renvivex.libmcuservice.aidl.IChannelService;
import com.renvivex.libmcuservice.aidl.IDeviceDetectService;
import com.renvivex.libmcuservice.aidl.IEthernetService;
import com.renvivex.libmcuservice.aidl.IFactoryService;
import com.renvivex.libmcuservice.aidl.IHardwareService;
import com.renvivex.libmcuservice.aidl.IKeyLockerService;
import com.renvivex.libmcuservice.aidl.IOsdService;
import com.renvivex.libmcuservice.aidl.IPowerService;
import com.renvivex.libmcuservice.aidl.IQueryPcStateService;
import com.renvivex.libmcuservice.aidl.IRemoteService;
import com.renvivex.libmcuservice.aidl.ISelfCheckService;
import com.renvivex.libmcuservice.aidl.ISerialService;
import com.renvivex.libmcuservice.aidl.ISignalDetectService;
import com.renvivex.libmcuservice.aidl.ITemperatureService;
import com.renvivex.libmcuservice.aidl.ITimerService;
import com.renvivex.libmcuservice.aidl.ITouchService;
import com.renvivex.libmcuservice.aidl.IVersionService;

/** The MCU service: registers a client package under an id and hands out one binder per sub-service. */
interface IMcuService {
    String registerName(String pkg);
    void unRegisterName(String id);
    IBootChannelService getBootChannelService();
    IChannelService getChannelService();
    IDeviceDetectService getDeviceDetectService();
    IEthernetService getEthernetService();
    IFactoryService getFactoryService();
    IHardwareService getHardwareService();
    IKeyLockerService getKeyLockerService();
    IOsdService getOsdService();
    IQueryPcStateService getQueryPcStateService();
    IPowerService getPowerService();
    IRemoteService getRemoteService();
    ISelfCheckService getSelfCheckService();
    ISignalDetectService getSignalDetectService();
    ISerialService getSerialService();
    ITemperatureService getTemperatureService();
    ITimerService getTimerService();
    ITouchService getTouchService();
    IVersionService getVersionService();
}
