/*
 * Builds the settings panel for auto start, PIN refresh frequency, PIN display and PIN code mode.
 * Each control is loaded from SharedPrefs and written back when the user changes it. Every change
 * is logged through AnalyticsUtil, and all but auto start are announced with a MainSession event
 * via sendEvent. The PIN mode switch flips at once but only takes effect after the confirmation
 * dialog's change button; its cancel button, or cancelDialog, flips it back. While attached, the
 * panel listens for PIN display changes made elsewhere and mirrors them into its spinner, and it
 * unregisters on detach.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ChannelFeatures;
import com.renvivex.easiair.server.util.ScreenHelper;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.log.Logger;
import com.renvivex.pinlib.PINManager;
import com.renvivex.screensharepro.server.R;

public class SettingsView extends BaseLinearView {
    
    private SlipSwitch autoStartSwitch;
    private SlipSwitch pinCodeSwitch;
    private Spinner refreshSpinner;
    private Spinner pinShowSpinner;
    private TipDialog pinDialog;
    /**
     * Stored refresh setting, 1 to 3, equal to the spinner position plus one.
     */
    private int refreshFrequency;
    /**
     * Current PIN display choice as a spinner position, 0 to 2; new values are compared against it
     * so unchanged selections are not re-sent.
     */
    private int pinShowStatus;
    
    public SettingsView(final Context context) {
        this(context, null);
    }
    
    public SettingsView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sendStringsTo(new Callback2() {
            @Override
            public void invoke(Event e, Object... args) {
                // The event's first argument carries the new status as an Integer.
                int pinShowStatusChanged = (int) args[0];
                Logger.d(tag,
                    " onPinShowStatusChanged, mLastPinShowStatus:" + pinShowStatus + ",pinShowStatus:"
                        + pinShowStatusChanged);
                // Updating the field before setSelection means the spinner's own listener sees no
                // change, so a status received here is not saved or broadcast back.
                if (pinShowStatus != pinShowStatusChanged) {
                    pinShowStatus = pinShowStatusChanged;
                    pinShowSpinner.setSelection(pinShowStatus);
                }
            }
        }, new String[] {MainSession.ACTION_PIN_SHOW_STATUS_CHANGED});
    }
    
    private void initViews() {
        // Inflating with this as parent makes the layout's views children of this panel, so the
        // findViewById calls below can reach them.
        inflate(context, R.layout.layout_settings, this);
        // Consuming every touch on the panel keeps it from passing through to views behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        autoStartSwitch = (SlipSwitch) findViewById(R.id.ss_automatic_starting);
        pinCodeSwitch = (SlipSwitch) findViewById(R.id.ss_pin_code_mode);
        refreshSpinner = (Spinner) findViewById(R.id.sp_pin_refresh_frequency);
        pinShowSpinner = (Spinner) findViewById(R.id.sp_pin_show);
        
        findViewById(R.id.icon_text_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.logEvent("server_settings_confirm");
                SettingsView.this.sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
            }
        });
        
        // initPinModeSwitch must run during construction because it creates pinDialog, which
        // cancelDialog and the switch listener dereference.
        initAutoStartSwitch();
        initRefreshSpinner();
        initPinShowSpinner();
        initPinModeSwitch();
    }
    
    private void initRefreshSpinner() {
        String[] items = new String[] {
            getFormattedString(R.string.settings_code_refresh_code, new Object[] {"10"}),
            getFormattedString(R.string.settings_code_refresh_code, new Object[] {"20"}),
            getFormattedString(R.string.settings_code_refresh_code, new Object[] {"30"})
        };
        refreshSpinner.setAdapter(createSpinnerAdapter(items));
        
        // The stored value defaults to 1, which selects position 0, the "10" entry.
        refreshFrequency = SharedPrefs.getInt("pin_refresh_frequency", 1);
        refreshSpinner.setSelection(refreshFrequency - 1);
        refreshSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // ArrayAdapter ids equal positions, so position 1 gives frequency 2 and the
                // analytics label "20 minute".
                int frequency = (int) id + 1;
                // The check skips any selection callback for a value already stored, such as the
                // one restored above.
                if (refreshFrequency != frequency) {
                    refreshFrequency = frequency;
                    SharedPrefs.putValue("pin_refresh_frequency", frequency);
                    AnalyticsUtil.logEventLabelValue("server_settings_pin_refresh", "pin_refresh_frequency", frequency * 10 + " minute");
                    SettingsView.this.sendEvent(new Event(MainSession.ACTION_PIN_CODE_RATE_CHANGED));
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                
            }
        });
    }
    
    private void initAutoStartSwitch() {
        // Auto start defaults to on when nothing is stored.
        boolean autoStart = SharedPrefs.getBoolean("automatic_starting", true);
        autoStartSwitch.setSwitchState(autoStart);
        
        autoStartSwitch.setOnSwitchListener(new SlipSwitch.SwitchListener() {
            @Override
            public void onSwitchChanged(boolean switchState) {
                AnalyticsUtil.logEventLabelValue("server_settings_auto_start_switch"
                    ,"switch_state", switchState ? "on" : "off");
                SharedPrefs.putValue("automatic_starting", switchState);
            }
        });
    }
    
    private void initPinShowSpinner() {
        String[] items = new String[] {
            getStringRes(R.string.settings_code),
            getStringRes(R.string.main_exit),
            getStringRes(R.string.close)
        };
        
        pinShowSpinner.setAdapter(createSpinnerAdapter(items));
        // Defaults to 0, the first entry.
        pinShowStatus = SharedPrefs.getInt("pin_show_status", 0);
        pinShowSpinner.setSelection(pinShowStatus);
        pinShowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For an ArrayAdapter the id equals the position, so this is index 0, 1 or 2 of
                // the items above.
                int showPinStatus = (int) id;
                Logger.d(tag,
                    "onItemSelected mLastPinShowStatus:" + pinShowStatus + ", showPinStatus:" + showPinStatus);
                if (pinShowStatus != showPinStatus) {
                    pinShowStatus = showPinStatus;
                    SharedPrefs.putValue("pin_show_status", showPinStatus);
                    String statusLabel;
                    // Position 0 logs "show", 1 logs "minimize", and 2 or any other value logs
                    // "close".
                    switch (showPinStatus) {
                        case 0:
                            statusLabel = "show";
                            break;
                        case 1:
                            statusLabel = "minimize";
                            break;
                        default:
                            statusLabel = "close";
                            break;
                    }
                    AnalyticsUtil.logEventLabelValue("server_settings_pin_status"
                        , "pin_show_status", statusLabel);
                    // The new status travels with the event so receivers need not read the
                    // preference.
                    SettingsView.this.sendEvent(new Event(MainSession.ACTION_PIN_SHOW_STATUS_CHANGED_SETTING),
                            pinShowStatus);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            
            }
        });
    }
    
    private void initPinModeSwitch() {
        // The initial state comes from ChannelFeatures rather than from the preference that the OK
        // button writes.
        boolean advancePinMode = ChannelFeatures.isAdvancedPinMode();
        pinCodeSwitch.setSwitchState(advancePinMode);
        
        pinCodeSwitch.setOnSwitchListener(new SlipSwitch.SwitchListener() {
            @Override
            public void onSwitchChanged(boolean switchState) {
                // The switch has already flipped when this runs; the dialog decides whether to
                // keep or undo the new state.
                pinDialog.show();
                AnalyticsUtil.logEventLabelValue("server_settings_pin_model_switch"
                    , "switch_state", switchState ? "on" : "off");
            }
        });
        // Created after the listener is attached, but still during construction, so it exists
        // before any user can toggle the switch.
        initPinDialog();
    }
    
    @NonNull
    private ArrayAdapter<String> createSpinnerAdapter(final String[] items) {
        // Each dropdown row reuses a recycled view when given one, otherwise inflates a new row,
        // then takes its text from items by position.
        return new ArrayAdapter<String>(context, R.layout.layout_spinner, items) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = inflate(context, R.layout.layout_spinner_item, null);
                }
                TextView textView = (TextView) view.findViewById(R.id.tv_spinner_item);
                textView.setText(items[position]);
                // The first row gets the top background, the last row the bottom one, and others
                // the middle one; a single-item list gets only the top background.
                if (position == 0) {
                    view.setBackgroundResource(R.drawable.bg_spinner_item_top);
                } else if (position == getCount() - 1) {
                    view.setBackgroundResource(R.drawable.bg_spinner_item_bottom);
                } else {
                    view.setBackgroundResource(R.drawable.bg_item_middle);
                }

                return view;
            }
        };
    }
    
    private void initPinDialog() {
        pinDialog = new TipDialog(context);
        // Not cancelable, so only its two buttons close it, and each of them leaves the switch
        // state consistent.
        pinDialog.setCancelable(false);
        // A system alert window type lets the dialog appear without an activity window; Android
        // requires the overlay permission for this type.
        pinDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        pinDialog.setTitle(getStringRes(R.string.settings_change_pin_code_mode_title));
        pinDialog.setMessage(getStringRes(R.string.settings_change_pin_code_mode_content));
        pinDialog.setCancelButton(getStringRes(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the flip the user made, restoring the state shown before the dialog
                // opened.
                pinCodeSwitch.setSwitchState(!pinCodeSwitch.getSwitchState());
                pinDialog.dismiss();
                AnalyticsUtil.logEvent("server_settings_pin_model_confirm_cancel");
            }
        });
        pinDialog.setOkButton(getStringRes(R.string.change), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch already shows the new state, so this reads the value to apply.
                boolean switchState = pinCodeSwitch.getSwitchState();
                SharedPrefs.putValue("advanced_pin_code_mode", switchState);
                PINManager.setHexMode(switchState);
                // The preference and the PINManager hex mode are updated before ScreenHelper is
                // cleared and the change is announced.
                ScreenHelper.getInstance().clearAll();
                SettingsView.this.sendEvent(new Event(MainSession.ACTION_PIN_CODE_MODE_CHANGED), switchState);
                pinDialog.dismiss();
                AnalyticsUtil.logEvent("server_settings_pin_model_confirm_ok");
            }
        });
    }
    
    /**
     * Dismisses an open confirmation as if it were cancelled, flipping the switch back; it does
     * nothing when the dialog is not showing.
     */
    public void cancelDialog() {
        Logger.d(tag, "cancelDialog");
        if(pinDialog.isShowing()) {
            pinCodeSwitch.setSwitchState(!pinCodeSwitch.getSwitchState());
            pinDialog.dismiss();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in onAttachedToWindow, using the same action name.
        unregisterStrings(new String[] {MainSession.ACTION_PIN_SHOW_STATUS_CHANGED});
        super.onDetachedFromWindow();
    }
}
