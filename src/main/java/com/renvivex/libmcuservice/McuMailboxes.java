/*
 * Keeps one process-wide binding to the MCU service and passes its connection state on to the
 * mailbox objects it hands out. Each get*Box call builds a box and registers the box's connection
 * object in mConnectionCallbacks. When the binder arrives, onServiceConnected registers the
 * package name to obtain sID and then calls onConnected on every registered connection; a box
 * registered after that is connected at once. Service disconnects, binder death and explicit
 * teardown all go through processWhenDisconnected, and binder death or a refused bind leads to
 * rebinding. setContext must run before connectMCU, which dereferences the context.
 */
package com.renvivex.libmcuservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.renvivex.commons.utils.RLog;
import com.renvivex.libmcuservice.aidl.IMcuService;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class McuMailboxes {

    private static final String TAG = "McuMailboxes";

    private static final String PACKAGE_MCU_SERVICE = "com.renvivex.mcuservice";
    private static final String INTENT_MCU_SERVICE = "com.renvivex.mcuservice.McuService";
    /**
     * Only used as the message code; handleMessage ignores it, so any message on mHandler triggers
     * a reconnect attempt.
     */
    private static final int MESSAGE_CONNECT_MCU = 100;
    /**
     * Retry delay in milliseconds after bindService refuses the bind.
     */
    private static final long DELAY_CONNECT_MCU = 2000;

    /**
     * Connection objects of live boxes, notified in registration order. Every access synchronizes
     * on the list itself, so iteration and add or remove never interleave.
     */
    private List<AbstractConnection> mConnectionCallbacks;

    /**
     * Null while unbound. A non-null value makes connectMCU a no-op and lets registerCallback
     * connect new boxes immediately.
     */
    private IMcuService mMcuService;
    private Context mContext;

    //单例模式
    private static McuMailboxes mInstance = null;

    /**
     * The ID returned by registerName, which boxes read through getID for every message. It is
     * never reset on disconnect, so it keeps the last value until the next registration overwrites
     * it.
     */
    private static String sID;

    /**
     * Bound to the main looper, so delayed reconnect attempts run on the main thread whatever
     * thread scheduled them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            connectMCU();
        }
    };

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        //McuService的binder死亡时会调用这里，解绑后重新连接
        @Override
        public void binderDied() {
            // Reads the field once into a local, because processWhenDisconnected sets mMcuService
            // to null during this method.
            IMcuService service = mMcuService;
            if (service != null) {
                service.asBinder().unlinkToDeath(mDeathRecipient, 0);
                // Clearing has to happen before connectMCU, since connectMCU only binds when
                // mMcuService is null.
                processWhenDisconnected();
                connectMCU();
            }
        }
    };

    private ServiceConnection mMcuServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This only clears state and does not rebind. If binderDied also fires for the same
            // loss, the null guard in processWhenDisconnected turns the second call into a no-op.
            processWhenDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assigned before linking and notifying, so boxes registered from now on see a live
            // service.
            mMcuService = IMcuService.Stub.asInterface(service);

            try {
                service.linkToDeath(mDeathRecipient, 0);
                // sID is obtained before notifyConnected, so the first messages the boxes send
                // already carry it.
                sID = mMcuService.registerName(mContext.getPackageName());
                notifyConnected(mMcuService);
            } catch (RemoteException e) {
                RLog.e(TAG, e);
            }
        }
    };


    private McuMailboxes() {
        mConnectionCallbacks = new LinkedList<>();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static McuMailboxes getInstance() {
        if (mInstance == null) {
            mInstance = new McuMailboxes();
        }
        return mInstance;
    }

    /**
     * The stored context is used to bind and unbind, and it is passed into the OSD, Ethernet,
     * Power and Remote boxes. Set it before calling those getters.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void connectMCU() {

        if (mMcuService == null) {
            Intent intent = new Intent(INTENT_MCU_SERVICE);
            intent.setPackage(PACKAGE_MCU_SERVICE);

            // A false return means no connection will arrive, so a retry is scheduled 2000 ms
            // later. A true return leaves the rest to onServiceConnected.
            if (!mContext.bindService(intent, mMcuServiceConnection, Context.BIND_AUTO_CREATE)) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_MCU, DELAY_CONNECT_MCU);
            }
        }
    }

    public void disconnectMCU() {

        // Boxes receive onUnregister and the list is cleared first. The notifyDisconnected call
        // inside processWhenDisconnected therefore finds an empty list, so no box gets
        // onDisconnected from this path.
        synchronized (mConnectionCallbacks) {
            Iterator<AbstractConnection> it = mConnectionCallbacks.iterator();
            while (it.hasNext()) {
                it.next().onUnregister();
            }
            mConnectionCallbacks.clear();
        }

        // Unbinding does not deliver onServiceDisconnected, so processWhenDisconnected is called
        // directly to unregister sID and null the service.
        mContext.unbindService(mMcuServiceConnection);
        processWhenDisconnected();
    }


    //=========================================BootChannelBox=======================================

    public BootChannelBox getBootChannelBox() {
        // Every getter follows this pattern: the new box is connected right away if the service is
        // bound, and otherwise when notifyConnected runs.
        BootChannelBox box = new BootChannelBox();
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseBootChannelBox(BootChannelBox pBox) {
        // Every release method calls onUnregister on the box's connection and drops it from the
        // list. Releasing the same box twice calls onUnregister twice, while the second removal
        // finds nothing.
        unregisterCallback(pBox.mConnection);
    }

    //=========================================ChannelBox===========================================

    public ChannelBox getChannelBox(ChannelBox.AbsChannelCallback pCallback) {
        ChannelBox box = new ChannelBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseChannelBox(ChannelBox pBox) {
        unregisterCallback(pBox.mConnection);
    }

    //=========================================DetectStateBox=======================================

    public DetectStateBox getDetectStateBox(DetectStateBox.StateCallback pCallback) {
        DetectStateBox box = new DetectStateBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseDetectStateBox(DetectStateBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=========================================FactoryBox=========================================

    public FactoryBox getFactoryBox(FactoryBox.AbsFactoryCallback pCallback) {
        FactoryBox box = new FactoryBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseFactoryBox(FactoryBox pBox) {
        unregisterCallback(pBox.mConnection);
    }

    //=========================================HardwareBox========================================

    public HardwareBox getHardwareBox(HardwareBox.AbsHardwareCallback pCallback) {
        HardwareBox box = new HardwareBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseHardwareBox(HardwareBox pBox) {
        unregisterCallback(pBox.mConnection);
    }

    //=========================================KeyLockerBox=======================================

    public KeyLockerBox getKeyLockerBox(KeyLockerBox.AbsKeyLockerCallback pCallback) {
        KeyLockerBox box = new KeyLockerBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseKeyLockerBox(KeyLockerBox pBox) {
        unregisterCallback(pBox.mConnection);
    }

    //=========================================OsdBox=============================================

    public OsdBox getOsdBox() {
        // Uses the constructor without a callback, so this OSD box never registers for service
        // replies.
        OsdBox box = new OsdBox(mContext);
        registerCallback(box.mConnection);
        return box;
    }

    public OsdBox getOsdBox(OsdBox.AbsOsdCallBack pCallback) {
        OsdBox box = new OsdBox(mContext, pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseOsdBox(OsdBox pBox) {
        unregisterCallback(pBox.mConnection);
    }

    //=========================================EthernetBox========================================

    public EthernetBox getEthernetBox(EthernetBox.AbstractEthernetCallback pCallback) {
        EthernetBox box = new EthernetBox(mContext,pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseEthernetBox(EthernetBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=========================================PCStateBox=========================================

    public PCStateBox getPCStateBox(PCStateBox.AbsPCStateCallback pCallback) {
        PCStateBox box = new PCStateBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releasePCStateBox(PCStateBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=========================================PowerBox==========================================

    public PowerBox getPowerBox(PowerBox.AbsPowerCallback pCallback) {
        PowerBox box = new PowerBox(mContext,pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releasePowerBox(PowerBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=========================================RemoteBox=========================================

    public RemoteBox getRemoteBox(RemoteBox.AbsRemoteCallback pCallback){
        RemoteBox box = new RemoteBox(mContext,pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseRemoteBox(RemoteBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //======================================VideoRecorderBox=====================================

    public VideoRecorderBox getVideoRecorderBox(VideoRecorderBox.AbsRecorderCallback pCallback){
        VideoRecorderBox box = new VideoRecorderBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseVideoRecorderBox(VideoRecorderBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=====================================SignalDetectBox=====================================
    public SignalDetectBox getSignalDetectBox(SignalDetectBox.AbsSignalDetectCallback pCallback){
        SignalDetectBox box = new SignalDetectBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseSignalDetectBox(SignalDetectBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=====================================TimerBox============================================
    public TimerBox getTimerBox(TimerBox.AbsTimerCallback pCallback){
        TimerBox box = new TimerBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseTimerBox(TimerBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //=====================================SelfCheckBox=======================================
    public SelfCheckBox getSelfCheckBox(SelfCheckBox.AbsSelfCheckCallback pCallback){
        SelfCheckBox box = new SelfCheckBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseSelfCheckBox(SelfCheckBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //===========================TouchBox=====================================================
    public TouchBox getTouchBox(TouchBox.AbsTouchCallback pCallback){
        TouchBox box = new TouchBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseTouchBox(TouchBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //===========================VersionBox==================================================
    public VersionBox getVersionBox(VersionBox.AbsVersionCallback pCallback){
        VersionBox box = new VersionBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseVersionBox(VersionBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //===========================TemperatureBox===============================================
    public TemperatureBox getTemperatureBox(TemperatureBox.AbsTemperatureCallback pCallback){
        TemperatureBox box = new TemperatureBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseTemperatureBox(TemperatureBox pBox){
        unregisterCallback(pBox.mConnection);
    }

    //===========================TVStateBox===================================================
    public TVStateBox getTVStateBox(TVStateBox.AbsTVStateCallback pCallback){
        TVStateBox box = new TVStateBox(pCallback);
        registerCallback(box.mConnection);
        return box;
    }

    public void releaseTVStateBox(TVStateBox pBox){
        unregisterCallback(pBox.mConnection);
    }


    //================================================================================================
    public void releaseAllBox() {
        // Same teardown of boxes as disconnectMCU, but the binding stays, so boxes requested
        // afterwards connect immediately.
        synchronized (mConnectionCallbacks) {
            Iterator<AbstractConnection> it = mConnectionCallbacks.iterator();
            while (it.hasNext()) {
                it.next().onUnregister();
            }
            mConnectionCallbacks.clear();
        }
    }

    /**
     * Synchronizes on this instance rather than on the list. The null guard makes repeated calls
     * harmless.
     */
    private synchronized void processWhenDisconnected() {

        if (mMcuService != null) {
            // Boxes are told first, while the service reference is still set; sID is unregistered
            // after that and the field cleared last.
            notifyDisconnected();
            try {
                mMcuService.unRegisterName(sID);
            } catch (RemoteException e) {
                // On a dead binder this throws; the error is logged and the service is still
                // cleared below.
                RLog.e(TAG, e);
            }
            mMcuService = null;
        }
    }

    private void notifyDisconnected() {
        synchronized (mConnectionCallbacks) {
            Iterator<AbstractConnection> it = mConnectionCallbacks.iterator();
            while (it.hasNext()) {
                it.next().onDisconnected();
            }
        }
    }

    private void notifyConnected(IMcuService service) {
        synchronized (mConnectionCallbacks) {
            Iterator<AbstractConnection> it = mConnectionCallbacks.iterator();
            while (it.hasNext()) {
                it.next().onConnected(service);
            }
        }
    }

    private void registerCallback(AbstractConnection pCallback) {
        synchronized (mConnectionCallbacks) {
            // The check and the add happen under the list lock, so a box connected here is part of
            // the list for later notifications.
            if (mMcuService != null) {
                pCallback.connectService(mMcuService);
            }
            mConnectionCallbacks.add(pCallback);
        }
    }

    private void unregisterCallback(AbstractConnection pCallback) {
        // Called outside the lock and before removal, so the box can release its remote callback
        // while still listed.
        pCallback.onUnregister();
        synchronized (mConnectionCallbacks) {
            mConnectionCallbacks.remove(pCallback);
        }
    }

    /**
     * Null until the first successful registerName.
     */
    static String getID() {
        return sID;
    }

}
