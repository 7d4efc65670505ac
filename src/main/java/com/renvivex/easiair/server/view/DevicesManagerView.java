/*
 * Runs the device management screen: it lists devices and turns row clicks into admin changes,
 * view requests, and accept, reject or stop actions on pending requests. While attached it is
 * registered for the device-list action, and invoke refreshes the empty view, count text and
 * adapter from the list it receives. Admin changes go through one reused TipDialog, whose OK
 * button sends the grant event and updates DeviceManager. Other actions go to MasteringHelper or
 * the event bus. Detaching unregisters and clears MasteringHelper's connections.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.protocol.Message;
import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.module.DeviceManager;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.MasteringHelper;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

import java.util.List;

public class DevicesManagerView extends BaseLinearView implements Callback2, DeviceListAdapter.OnDeviceClickListener {

    private Context context;

    private TextView countText;

    private RecyclerView deviceList;

    private DeviceListAdapter adapter;

    private View emptyView;

    /**
     * Created lazily by createTipDialog and reused while it is still showing.
     */
    private TipDialog tipDialog;

    public DevicesManagerView(Context context) {
        this(context, null);
    }

    public DevicesManagerView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        initView();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is undone with the same action array in onDetachedFromWindow; the event
        // sent next fires the same action once more.
        sendStringsTo(this, new String[]{MainSession.ACTION_NOTIFY_DEVICE_LIST});
        sendEvent(new Event(MainSession.ACTION_NOTIFY_DEVICE_LIST), "", false, -1, -1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterStrings(new String[]{MainSession.ACTION_NOTIFY_DEVICE_LIST});

        stopListening();
    }

    private void initView () {
        View rootView = View.inflate(context, R.layout.layout_devices_manager, this);

        findViewById(R.id.icon_text_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DevicesManagerView.this.sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
                AnalyticsUtil.logEvent("server_devices_back");
            }
        });

        countText = (TextView) rootView.findViewById(R.id.device_count_textView);

        deviceList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceList.setItemAnimator(new DefaultItemAnimator());
        adapter = new DeviceListAdapter(context);
        adapter.setListener(this);
        deviceList.setAdapter(adapter);
        emptyView = findViewById(R.id.device_list_empty_view);

        // Returning true consumes every touch reaching this view, so taps don't fall through to
        // views behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Sets the empty view once from DeviceManager's count before any list event has arrived.
        updateEmptyView();
    }

    @Override
    public void onItemClick(View view) {
        // The admin icon carries its identity in the plain tag; all other views use keyed tags.
        // The three button ids come from the module views, which set tag_ip and
        // tag_device_message_info.
        switch (view.getId()) {
            case R.id.is_admin_imageView:
                toggleAdmin((String) view.getTag());
                break;
            case R.id.device_view_client:
                requestAuthority((String) view.getTag(R.id.tag_ip),
                        (int) view.getTag(R.id.tag_device_type));
                break;
            case R.id.device_accept_button:
                onAccept((String) view.getTag(R.id.tag_ip),
                        (RequestEntry) view.getTag(R.id.tag_device_message_info));
                break;
            case R.id.device_reject_button:
                onNotAuthorized((String) view.getTag(R.id.tag_ip),
                        (RequestEntry) view.getTag(R.id.tag_device_message_info));
                break;
            case R.id.device_termination_button:
                onTermination((String) view.getTag(R.id.tag_ip),
                        (RequestEntry) view.getTag(R.id.tag_device_message_info));
                break;
        }
    }

    private void requestAuthority(String targetIp, int targetDeviceType) {

        AnalyticsUtil.logEvent("server_devices_view");
        // The window-limit check comes before the protocol check, so a device over the limit gets
        // tip code 2 even if its protocol is old.
        if (MasteringHelper.getInstance().isOverWindowLimit()) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP),
                    2, targetIp, SystemUtil.newMessage(1));
            return;
        }

        // 协议版本小于5不支持投我看
        if (DeviceManager.getInstance().getDevice(targetIp).getProtoVersion() < 5) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP),
                    6, targetIp, SystemUtil.newMessage(1));
            return;
        }

        // 根据设备类型选择请求类型
        byte requestMirrorDeviceType = 6;
        switch (targetDeviceType) {
            case 2:
            case 7:
                requestMirrorDeviceType = 5;
                break;
            case 8:
                requestMirrorDeviceType = 10;
                break;
        }

        sendEvent(new Event(ConnectHandler.ACTION_VIEW_CLIENT), targetIp, requestMirrorDeviceType);
    }

    private void toggleAdmin(String ip) {
        // 协议版本小于5不支持权限
        if (DeviceManager.getInstance().getDevice(ip).getProtoVersion() < 5) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP),
                    5, ip, SystemUtil.newMessage(1));
            return;
        }
        // Must run before the branches below, which fill in the title and message of tipDialog.
        createTipDialog();
        // Three cases: with no admin the dialog offers to grant, when this device is the admin it
        // offers to cancel, and when another device is the admin it only explains that the role is
        // taken.
        if (!DeviceManager.getInstance().hasAdmin()) {
            showAuthorityDialog(ip, true);
        } else {
            if (DeviceManager.getInstance().isAdmin(ip)) {
                showAuthorityDialog(ip, false);
            } else {
                showOccupiedTip();
            }
        }
        tipDialog.show();
    }

    /**
     * Sets only title and message, so this dialog offers no OK action, only the cancel button
     * added in createTipDialog.
     */
    private void showOccupiedTip () {
        tipDialog.setTitle(context.getString(R.string.manager_authority_occupied_title));
        tipDialog.setMessage(context.getString(R.string.manager_authority_occupied_content,
                DeviceManager.getInstance().getDevice(DeviceManager.getInstance().getAdmin()).getName()));
    }

    private void showAuthorityDialog (String ip, final boolean grant) {
        if ( grant ) {
            tipDialog.setTitle(context.getString(R.string.manager_authority_grant_title));
            tipDialog.setMessage(context.getString(R.string.manager_authority_grant_content,
                    DeviceManager.getInstance().getDevice(ip).getName()));
        } else {
            tipDialog.setTitle(context.getString(R.string.manager_authority_cancel_title));
            tipDialog.setMessage(context.getString(R.string.manager_authority_cancel_content,
                    DeviceManager.getInstance().getDevice(ip).getName()));
        }

        // Captured as a final copy because the anonymous listener below reads it.
        final String fip = ip;
        tipDialog.setOkButton(context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grant event is sent before DeviceManager is updated, so both sides get the
                // same flag; grant true assigns this device, false removes it.
                DevicesManagerView.this.sendEvent(new Event(ConnectHandler.ACTION_GRANTED_CLIENT), fip, grant);
                DeviceManager.getInstance().setAdmin(fip, grant);
                tipDialog.dismiss();
                AnalyticsUtil.logEventLabelValue("server_devices_admin", "switch_state", grant ? "on" : "off");
            }
        });
    }

    private void createTipDialog () {
        Logger.d(tag, "createTipDialog");
        // If a dialog is already showing, it is kept and refilled by the caller instead of a
        // second one being stacked on top.
        if (tipDialog != null && tipDialog.isShowing()) {
            Logger.d(tag, "createTipDialog return");
            return;
        }

        tipDialog = new TipDialog(context);
        // The window type lets the dialog show as a system window, because this view holds a plain
        // Context rather than an activity.
        tipDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        tipDialog.setCancelButton(context.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
    }

    private void onNotAuthorized(String ip, RequestEntry entry) {
        Logger.d(tag, "onNotAuthorized ip: " + ip + " DeviceMessageInfo: " + entry);
        int state = entry.getState();
        Message message = entry.getMessage();
        // The rejection is always handed to MasteringHelper; only states 0 and 1 also post tip
        // code 1 with the original message.
        MasteringHelper.getInstance().rejectRequest(ip, message, "devices");

        if (state == 1
                || state == 0) {
            EventBus.getInstance().post(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP),
                    1, ip, message);
        }
    }

    private void onTermination(String ip, RequestEntry entry) {
        Logger.d(tag, "onTermination ip: " + ip + " DeviceMessageInfo: " + entry);
        // The stop is chosen by the request's command type.
        byte messageType = entry.getMessage().getCommandType();
        MasteringHelper.getInstance().stopFunctionByType(ip, messageType);

        // 停止类型4时同时停止类型3
        if(messageType == 4) {
            MasteringHelper.getInstance().stopFunctionByType(ip, (byte) 3);
        }
    }

    private void onAccept (String ip, RequestEntry entry) {
        // A missing entry is logged and ignored, so no tip is sent and no connection is started.
        if (entry == null) {
            Logger.f(tag, "onAccept deviceMessageInfo（ip:" + ip + "）is null");
            return;
        }
        Logger.d(tag, "onAuthorized " +
                "ip: " + ip + " DeviceMessageInfo: " + entry);

        // Tip code 1 goes out before handleConnect starts the connection.
        sendEvent(new Event(MainSession.ACTION_NOTIFY_MASTERING_TIP),
                1, ip, entry.getMessage());

        MasteringHelper.getInstance().handleConnect(context, ip, entry, "devices");
    }

    @Override
    public void invoke(Event e, Object... param) {
        if (e.equals(MainSession.ACTION_NOTIFY_DEVICE_LIST)) {
            // The first parameter must be a List of DeviceInfo; the cast is unchecked.
            notifyDeviceList((List<DeviceInfo>) param[0]);
        }
    }

    private void notifyDeviceList(List<DeviceInfo> list) {
        Logger.d(tag, "notifyDeviceList");
        // The empty view follows DeviceManager's count, while the count text follows the list
        // passed in.
        updateEmptyView();
        updateDeviceCount(list);
        adapter.updateItems(list);
    }

    private void updateDeviceCount(List<DeviceInfo> list) {
        final int count = list.size();
        // An empty list clears the text; for example, 3 devices fill the connected_device_count
        // string with "3".
        if (count == 0) {
            countText.setText("");
        } else {
            countText.setText(context.getString(R.string.connected_device_count,
                    String.valueOf(count)));
        }
    }

    private void updateEmptyView() {
        if (DeviceManager.getInstance().getDeviceCount() == 0) {
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
        }
    }

    private void stopListening() {
        // Called on detach, so closing the screen also drops MasteringHelper's connections.
        MasteringHelper.getInstance().clearConnections();
    }
}
