/*
 * Holds one connected device's identity, name, type, admin flag and protocol version together with
 * its list of connection requests, and derives from them the device's place in a sorted list and
 * the functions it reports. Each request change through addRequest, removeRequest or
 * updateRequestState also updates priority and sometimes lastActiveTime. compareTo orders devices
 * by priority, then admin flag, then most recent activity. The request list is kept newest first,
 * so after a removal its head decides the priority. toBaseGranted packs the fields into a protocol
 * object with no functions, one fixed mirroring function, or one function per request.
 */
package com.renvivex.easiair.server.device;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.protocol.connect.BaseGranted;
import com.renvivex.easiair.protocol.connect.Function;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo implements Comparable {
    /**
     * 设备标识.
     */
    private String identity;
    /**
     * 设备名称.
     */
    private String name;
    /**
     * 设备类型.
     */
    private int type;
    /**
     * 请求列表.
     */
    private List<RequestEntry> states;

    /**
     * 是否为管理员.
     */
    private boolean admin;
    /**
     * 协议版本号.
     */
    private byte protoVersion;
    /**
     * 是否正处于镜像模式.
     */
    private boolean mirroring;

    /**
     * 优先级, 用于排序.
     */
    private int priority;
    /**
     * 最后一次活跃的时间.
     */
    private long lastActiveTime;

    /**
     * The request list is created once here and getStates returns this same list object, so
     * callers that add or remove through it bypass the priority and activity updates done by
     * addRequest and removeRequest.
     */
    public DeviceInfo() {
        states = new ArrayList<>();
    }

    @Override
    public int compareTo(@NonNull Object obj) {
        // The raw Comparable forces a cast here, so comparing against anything but a DeviceInfo
        // throws ClassCastException.
        DeviceInfo other = (DeviceInfo) obj;
        return compareByPriority(other);
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<RequestEntry> getStates() {
        return states;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public byte getProtoVersion() {
        return protoVersion;
    }

    public void setProtoVersion(byte protoVersion) {
        this.protoVersion = protoVersion;
    }

    public boolean isMirroring() {
        return mirroring;
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    /**
     * 插入一个新的连接请求, 并把连接请求放到状态列表的头部.
     *
     * @param entry 请求信息
     * @param state 请求状态
     */
    public void addRequest(Message entry, int state) {
        // The device takes the state of its newest request as its priority, so a new request can
        // move it in the sorted list whatever the states of older requests.
        setPriority(state);
        // 有新请求, 设置为活跃.
        setLastActiveTime(SystemClock.elapsedRealtime());
        // 放到队头去.
        RequestEntry requestEntry = new RequestEntry();
        requestEntry.setMessage(entry);
        requestEntry.setState(state);
        // Inserting at index 0 keeps the list newest first; removeRequest relies on this when it
        // takes the head's state as the new priority.
        states.add(0, requestEntry);
    }

    /**
     * 删除指定的连接请求.
     *
     * @param type 请求类型
     * @return 删除成功, 则返回真
     */
    public boolean removeRequest(byte type) {
        boolean removed = false;
        int oldState = 0;
        for (RequestEntry item : states) {
            if (item.getMessage().getCommandType() == type) {
                oldState = item.getState();
                // Only the first request of the given type is removed; the break right after the
                // removal is needed because continuing a for-each loop over an ArrayList after
                // removing from it throws ConcurrentModificationException.
                states.remove(item);
                removed = true;
                break;
            }
        }
        if (removed) {
            if (states.isEmpty()) {
                // With no requests left the device falls back to priority 3 and counts as just
                // active.
                setPriority(3);
                setLastActiveTime(SystemClock.elapsedRealtime());
            } else {
                setPriority(states.get(0).getState());
                // The activity time is refreshed only when the new head's state is higher than the
                // removed one; removing a state 0 request that leaves a state 2 head refreshes it,
                // while removing state 2 and leaving state 1 keeps the old time.
                if (oldState < states.get(0).getState()) {
                    setLastActiveTime(SystemClock.elapsedRealtime());
                }
            }
        }
        return removed;
    }

    /**
     * 查找指定类型且状态为 1 的请求报文.
     *
     * @param type 请求类型
     * @return 具体的请求报文
     */
    public Message findActiveMessage(byte type) {
        // Scanning in list order returns the newest matching request whose state is 1, or null
        // when none has that state.
        for (RequestEntry item : states) {
            if (item.getMessage().getCommandType() == type && item
                    .getState() == 1) {
                return item.getMessage();
            }
        }
        return null;
    }

    /**
     * 获取具体的请求类型实体.
     *
     * @param commandType 命令类型
     * @return 实体数据, 为空则数据无此请求.
     */
    public RequestEntry findRequest(byte commandType) {
        // Returns the first, that is newest, request of this command type whatever its state.
        for (RequestEntry item : states) {
            if (item.getMessage().getCommandType() == commandType) {
                return item;
            }
        }
        return null;
    }

    /**
     * 是否有等待的请求.
     *
     * @return 有正在等待的请求时为真.
     */
    public boolean hasPendingRequest() {
        for (RequestEntry item : states) {
            if (item.getState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 修改请求的状态.
     *
     * @param type 类型
     * @param state 新状态
     * @return 成功返回 true, 失败则返回 false.
     */
    public boolean updateRequestState(byte type, int state) {
        boolean success = false;
        for (RequestEntry item : states) {
            if (item.getMessage().getCommandType() == type) {
                item.setState(state);
                // Only the first request of this type is changed, and the device's priority
                // becomes the new state even when that request is not at the head of the list.
                setPriority(state);
                // Any state change on a matching request also clears the mirroring flag, which
                // makes buildFunctions stop reporting the fixed mirroring function.
                setMirroring(false);
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * 设备类型对应策略, 针对不同类型显示不同图标.
     *
     * @return 设备类型图标
     */
    public int getDeviceIcon() {
        int iconType;
        // Types 3 and 5 share the PC icon and types 4 and 6 the Mac icon; every value not listed
        // here, including 0 and 1, falls back to the Android icon.
        switch (type) {
            case 2:
                iconType = R.drawable.icon_device_iphone;
                break;
            case 3:
                iconType = R.drawable.icon_device_pc;
                break;
            case 4:
                iconType = R.drawable.icon_device_mac;
                break;
            case 5:
                iconType = R.drawable.icon_device_pc;
                break;
            case 6:
                iconType = R.drawable.icon_device_mac;
                break;
            case 7:
                iconType = R.drawable.icon_device_ipad;
                break;
            case 8:
                iconType = R.drawable.icon_device_chrome;
                break;
            default:
                iconType = R.drawable.icon_device_android;
                break;
        }
        return iconType;
    }

    /**
     * 设备的管理员图标.
     *
     * @return 管理员标识.
     */
    public int getAdminIcon() {
        // 自己是管理员显示管理员图标; 否则按是否已有管理员显示禁用或可用图标.
        int iconType;
        if (isAdmin()) {
            iconType = R.drawable.icon_admin;
        } else {
            // The result depends on DeviceManager's state at call time, so this icon can change
            // when another device gains or loses admin rights without this object changing.
            boolean hasAdmin = DeviceManager.getInstance().hasAdmin();
            if (hasAdmin) {
                iconType = R.drawable.icon_admin_disable;
            } else {
                iconType = R.drawable.icon_admin_enable;
            }
        }
        return iconType;
    }

    /**
     * 设置设备的优先级.
     *
     * @param priority 优先级别
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * 设置对该设备最后一次操作的时间.
     *
     * @param lastActiveTime 最后一次操作时间
     */
    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * 先根据优先级进行排序, 优先级相同时再按管理员和最后活跃时间进行排序.
     *
     * @param other 比较对象
     * @return 比较结果.
     */
    public int compareByPriority(@NonNull DeviceInfo other) {
        // Sorting is ascending by priority, so a smaller value comes earlier. On a tie an admin
        // sorts ahead; otherwise the later lastActiveTime sorts first. Example: 5000 against 3000
        // gives -1.
        int result = priority - other.priority;
        // 优先级相同时, 按最后访问时间进行排序.
        if (result == 0) {
            // 如果自己是管理员, 则显示到列表头部. 如果对方是管理员则显示到列表尾部.
            if (isAdmin()) {
                result = -1;

            } else if (other.isAdmin()) {
                result = 1;

            } else {
                // Comparing the two long times directly, rather than subtracting them, avoids
                // narrowing a long difference into the int result; equal times give 0.
                result = lastActiveTime > other.lastActiveTime ? -1
                        : (lastActiveTime < other.lastActiveTime ? 1 : 0);
            }
        }
        return result;
    }

    public BaseGranted toBaseGranted() {
        BaseGranted granted = new BaseGranted();
        granted.setIdentity(getIdentity());
        granted.setName(getName());
        granted.setType(getType());
        granted.setProtoVersion(getProtoVersion());
        granted.setFunctions(buildFunctions());
        return granted;
    }

    private Function[] buildFunctions() {
        Function[] functions;
        // Mirroring takes precedence over the request list: a mirroring device reports the single
        // default function even when it has requests, and only a non-mirroring device with no
        // requests reports an empty array.
        if (getStates().isEmpty() && !isMirroring()) {
            functions = new Function[0];
        } else if (isMirroring()) {
            functions = buildDefaultFunctions();
        } else {
            functions = buildFunctionsFromRequests();
        }

        return functions;
    }

    private Function[] buildFunctionsFromRequests() {
        List<RequestEntry> requests = getStates();
        // There is one Function per request, in list order (newest first), with the state
        // translated through SystemUtil.mapToCode.
        Function[] functions = new Function[requests.size()];
        // The array is sized from the list before the loop, so the list must not change while this
        // runs.
        for (int i = 0; i < functions.length; i++) {
            functions[i] = new Function();
            RequestEntry request = requests.get(i);

            functions[i].setType(request.getMessage().getCommandType());
            functions[i].setState(SystemUtil.mapToCode(request.getState()));
            Logger.debug("DeviceInfo", "getFunctions: " + " type: " + functions[i].getType()
                    + " ,state: " + functions[i].getState());
        }
        return functions;
    }

    private Function[] buildDefaultFunctions() {
        Function[] functions = new Function[1];
        // 镜像状态下返回单个默认功能.
        functions[0] = new Function();

        // 具体类型进行设置.
        byte type = 6;
        // The local type shadows the field, so the device type is read through getType(): types 7
        // and 2 map to function type 5, type 8 to 10, and any other device type keeps 6.
        if (getType() == 7 || getType() == 2) {
            // iPad / iPhone 设备.
            type = 5;
        } else if (getType() == 8) {
            // Chrome 设备.
            type = 10;
        }
        functions[0].setType(type);
        // The state is set to 5 directly instead of going through SystemUtil.mapToCode as the
        // request-based functions do.
        functions[0].setState(5);
        Logger.debug("DeviceInfo", "getFunctions: " + " type: " + functions[0].getType()
                + " ,state: " + functions[0].getState());
        return functions;
    }
}
