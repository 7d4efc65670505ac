/*
 * Keeps a single connection to the MCU's OSD mailbox and uses it to turn the OSD on or off and to
 * register screen rectangles where touch input is excluded. Callers name each rectangle with an
 * int key. The MCU answers asynchronously with a byte area id, which osdCallback stores in areaIds
 * against the key held in currentAreaKey. Every add or delete overwrites currentAreaKey, so each
 * reply is filed under whichever key was used most recently; a request should finish before the
 * next one is sent. release switches the OSD off, disconnects, and clears the singleton, so the
 * next getInstance reconnects.
 */
package com.renvivex.easiair.server.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.renvivex.libmcuservice.McuMailboxes;
import com.renvivex.libmcuservice.OsdBox;
import com.renvivex.libmcuservice.constant.IOsdConstants;
import com.renvivex.libmcuservice.model.NoTouchArea;
import com.renvivex.log.Logger;

import java.util.Arrays;

public class OsdHelper {
    private static final String TAG = "OsdHelper";
    private McuMailboxes mcuMailboxes;
    private static volatile OsdHelper instance;
    private OsdBox osdBox;
    /**
     * Maps each caller key to the area id the MCU returned for it. A key with no entry is sent
     * with the default id.
     */
    private SparseArray<Byte> areaIds = new SparseArray<>();
    /**
     * Written by every add and delete and read by the reply callbacks to find which key a reply
     * belongs to.
     */
    private int currentAreaKey;

    private OsdHelper(Context context) {
        initMcu(context);
    }

    /**
     * Double-checked locking on the volatile instance. Only the first caller's Context is used,
     * and initMcu keeps its application context.
     */
    public static OsdHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (OsdHelper.class) {
                if (instance == null) {
                    instance = new OsdHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * The OSD box is obtained with osdCallback, so add and delete replies reach that callback;
     * this needs a connected mailbox first.
     */
    private void initMcu(Context context) {
        mcuMailboxes = McuMailboxes.getInstance();
        mcuMailboxes.setContext(context.getApplicationContext());
        mcuMailboxes.connectMCU();
        osdBox = mcuMailboxes.getOsdBox(osdCallback);
    }

    /**
     * A key that has never been answered is sent with the default id. A key that has been answered
     * is sent with its stored id, so the MCU can update that area instead of adding a new one.
     */
    private void addNoTouchArea(int areaKey, Rect rect, boolean extraMsg) {
        currentAreaKey = areaKey;
        NoTouchArea area = new NoTouchArea(getAreaId(areaKey), rect.left, rect.top, rect.right, rect.bottom);
        area.setExtraMsg(extraMsg);
        Logger.info(TAG, "AddNoTouchArea:" + areaKey);
        osdBox.postAddOrUpdateAreaMsg(area);
    }

    /**
     * Converts the view's on-screen position and size into a rectangle. For example, a view
     * 200×100 at (50, 30) gives left 50, top 30, right 250, bottom 130. A view that is not yet
     * laid out has zero size.
     */
    public void addNoTouchArea(int areaKey, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        Rect rect = new Rect(left, top, right, bottom);
        addNoTouchArea(areaKey, rect, false);
    }

    /**
     * The map entry is not removed here; onGetDeleteAreaResult removes it once the MCU confirms
     * the id.
     */
    public void deleteNoTouchArea(int areaKey) {
        Logger.info(TAG, "DeleteNoTouchArea:" + areaKey + "###" + getAreaId(areaKey));
        currentAreaKey = areaKey;
        osdBox.postDeleteAreaMsg(getAreaId(areaKey));
    }


    /**
     * The map is looked up twice, and the stored Byte is unboxed only when it is non-null.
     */
    private byte getAreaId(int areaKey) {
        //默认值
        return areaIds.get(areaKey) == null ? IOsdConstants.NO_TOUCH_AREA_DEFAULT_ID_VALUE : areaIds.get(areaKey);
    }

    public void postOsdOn() {
        Logger.debug(TAG, "postOsdOn");
        mcuMailboxes.getOsdBox().postOsdOn();
    }

    public void postOsdOff() {
        Logger.debug(TAG, "postOsdOff");
        mcuMailboxes.getOsdBox().postOsdOff();
    }

    /**
     * After this, osdBox refers to a released box, so this helper must not be used again; a fresh
     * getInstance builds a new one.
     */
    public void release() {
        postOsdOff();
        mcuMailboxes.releaseOsdBox(osdBox);
        mcuMailboxes.disconnectMCU();
        instance = null;
        Logger.debug(TAG, "releaseOsd");
    }

    private OsdBox.AbsOsdCallBack osdCallback = new OsdBox.AbsOsdCallBack() {
        /**
         * 新增/更新触摸屏非操作区域ID
         */
        @Override
        protected void onGetAddOrUpdateAreaResult(Bundle bundle) {
            super.onGetAddOrUpdateAreaResult(bundle);
            // Non-success acks are ignored, so a failed add leaves the previous id for the key
            // unchanged.
            IOsdConstants.ACK ack = IOsdConstants.ACK.valueOf(bundle.getInt("answer_ack"));
            if (ack == IOsdConstants.ACK.SUCCESS) {
                byte areaId = (byte) bundle.getInt("area_id");
                Logger.debug(TAG, "onGetAddResult:" + areaId);
                Byte oldAreaID = areaIds.get(currentAreaKey);
                // If the MCU assigns a different id to a key that already had one, the old area is
                // deleted so that it does not linger. For example, key 5 holding id 3 that comes
                // back as id 4 posts a delete for 3 and stores 4.
                if (oldAreaID != null && areaId != oldAreaID) {
                    osdBox.postDeleteAreaMsg(oldAreaID);
                }
                areaIds.put(currentAreaKey, areaId);
            }
        }

        /**
         * 删除触摸屏非操作区域ID
         */
        @Override
        protected void onGetDeleteAreaResult(Bundle bundle) {
            IOsdConstants.ACK ack = IOsdConstants.ACK.valueOf(bundle.getInt("answer_ack"));
            if (ack == IOsdConstants.ACK.SUCCESS) {
                int areaId = bundle.getInt("area_id");
                // The entry is removed only when the confirmed id equals the id stored for
                // currentAreaKey; a reply for any other id leaves the map unchanged.
                if (areaIds.get(currentAreaKey) != null && areaId == areaIds.get(currentAreaKey)) {
                    Logger.debug(TAG, "onDeleteResult:" + areaId);
                    areaIds.remove(currentAreaKey);
                }
            }
        }

        /**
         * 获取单个触屏区域
         */
        @Override
        protected void onGetQuerySpecificAreaResult(Bundle bundle) {
            super.onGetQuerySpecificAreaResult(bundle);
            IOsdConstants.ACK ack = IOsdConstants.ACK.valueOf(bundle.getInt("answer_ack"));
            int areaId = bundle.getInt("area_id");
            NoTouchArea area = (NoTouchArea) bundle.getSerializable("non_opreation_area");
            Logger.debug(TAG, "onGetQuerySpecificAreaResult ack: " + ack + " pAreaId: " + areaId + " area:" + area.toString());
        }

        /**
         * 获取整个触屏区域
         */
        @Override
        protected void onGetQueryAllAreaResult(Bundle bundle) {
            super.onGetQueryAllAreaResult(bundle);
            IOsdConstants.ACK ack = IOsdConstants.ACK.valueOf(bundle.getInt("answer_ack"));
            int totalNum = bundle.getInt("area_nums");
            int[] ids = bundle.getIntArray("all_area_ids");
            Logger.debug(TAG, "onGetQueryAllAreaResult ack: " + ack + " totalNum: " + totalNum + " ids: " + Arrays.toString(ids));
            Logger.debug(TAG, "----------------------------------------------------------------------------------------");
        }

    };

}
