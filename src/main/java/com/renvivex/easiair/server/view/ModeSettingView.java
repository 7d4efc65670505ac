/*
 * A full-screen settings page with one switch for mastering mode and a back button that sends
 * ACTION_REMOVE_FRAGMENT. The switch starts from ChannelFeatures.isMasteringMode(). Each flip
 * opens a non-cancelable confirm dialog: cancel flips the switch back, and confirm saves the new
 * state, clears ScreenHelper and sends ACTION_MASTERING_MODE_CHANGED with it. The switch itself
 * changes before the dialog opens, so the dialog buttons read or invert its current state.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.renvivex.core.bus.Event;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

/**
 * 主控模式设置界面
 *
 */
public class ModeSettingView extends BaseLinearView{
    private SlipSwitch masteringSwitch;
    private TipDialog confirmDialog;

    public ModeSettingView( Context context) {
        this(context, null);
    }

    public ModeSettingView( Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.layout_mode_setting, this);
        // Consuming every touch stops taps from reaching views beneath this page.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.icon_text_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
                AnalyticsUtil.logEvent("server_model_back");
            }
        });
        masteringSwitch = (SlipSwitch) findViewById(R.id.ss_mastering_mode);
        masteringSwitch.setSwitchState(ChannelFeatures.isMasteringMode());
        masteringSwitch.setOnSwitchListener(new SlipSwitch.SwitchListener() {
            @Override
            public void onSwitchChanged(boolean switchState) {
                // The switch has already moved when the dialog opens. confirmDialog is built by
                // initDialog at the end of initViews, before any user flip can happen.
                confirmDialog.show();
                AnalyticsUtil.logEventLabelValue("server_model_switch", "switch_state", switchState ? "on" : "off");
            }
        });

        initDialog();
    }

    private void initDialog(){
        confirmDialog = new TipDialog(context);
        confirmDialog.setCancelable(false);
        // A system-alert window type lets the dialog show from a context that is not an activity.
        confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        confirmDialog.setTitle(getStringRes(R.string.mode_setting));
        confirmDialog.setMessage(getStringRes(R.string.mode_change_tip));
        confirmDialog.setCancelButton(getStringRes(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reverts by inverting the current switch state, which undoes the single
                // flip that opened the dialog.
                masteringSwitch.setSwitchState(!masteringSwitch.getSwitchState());
                confirmDialog.dismiss();
                AnalyticsUtil.logEvent("server_model_confirm_cancel");
            }
        });
        confirmDialog.setOkButton(getStringRes(R.string.change), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state is saved under "mastering_mode" first, and ScreenHelper is cleared
                // before the change event is sent. Receivers of the event therefore see the saved
                // value and no leftover screens.
                SharedPrefs.putValue("mastering_mode", masteringSwitch.getSwitchState());
                ScreenHelper.getInstance().clearAll();
                sendEvent(new Event(MainSession.ACTION_MASTERING_MODE_CHANGED), masteringSwitch.getSwitchState());
                confirmDialog.dismiss();
                AnalyticsUtil.logEvent("server_model_confirm_ok");
            }
        });
    }


    public void cancelDialog() {
        Logger.d(tag, "cancelDialog");
        // The switch is reverted only if the dialog is still open; once confirm or cancel has run,
        // this does nothing.
        if (confirmDialog.isShowing()) {
            masteringSwitch.setSwitchState(!masteringSwitch.getSwitchState());
            confirmDialog.dismiss();
        }
    }
}
