/*
 * Shows the activation panel: a trial, activated or unactivated state read from RegisterManager,
 * an input for an activation code, and a hidden five-tap trigger. Activation and status checks
 * travel over the event dispatcher inherited from BaseLinearView. The activate button sends
 * ACTION_ACTIVATE with this view as the reply target, and attaching subscribes to
 * ACTION_ACTIVATE_CHECK and posts one. Replies arrive in invoke, which updates the result text,
 * closes the loading dialog and re-reads the registration state. The statusText set by
 * refreshStatus is reused as the analytics label when activation fails.
 */
package com.renvivex.easiair.server.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renvivex.activatelib.core.RegisterManager;
import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.screensharepro.server.R;

public class ActivationView extends BaseLinearView implements View.OnClickListener, Callback2 {

    /**
     * Last state label from refreshStatus ("on trial", "activated" or "unactivated"), logged with
     * failed activation attempts.
     */
    private String statusText;
    private View activatedLayout;
    private View unactivatedLayout;
    private TextView hitText;
    private TextView resultText;
    private EditText codeInput;
    private LoadingDialog progressDialog;

    public ActivationView(Context context) {
        this(context, null);
    }

    public ActivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        // The first state is drawn from stored registration info at construction, before any check
        // reply arrives.
        refreshStatus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing comes before the request so the reply to requestStatus can reach invoke.
        sendStringsTo(this, MainSession.ACTION_ACTIVATE_CHECK);
        requestStatus();
    }

    private void initViews() {
        inflate(context, R.layout.layout_activation, this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        activatedLayout = findViewById(R.id.layout_activated);
        unactivatedLayout = findViewById(R.id.layout_unactivated);

        findViewById(R.id.icon_text_back).setOnClickListener(this);
        onBindViews();
        // The text and input fields are bound here, before the constructor's refreshStatus writes
        // to hitText.
        bindViews();
    }

    private void onBindViews() {
    }

    private void bindViews() {
        hitText = (TextView) findViewById(R.id.tv_activation_hit);
        resultText = (TextView) findViewById(R.id.tv_activation_result_hit);
        codeInput = (EditText) findViewById(R.id.et_activation_input);
        findViewById(R.id.tv_activate).setOnClickListener(this);
        findViewById(R.id.view_eggs).setOnClickListener(this);
    }

    private void showActivated(boolean show) {
        activatedLayout.setVisibility(show ? VISIBLE : GONE);
        unactivatedLayout.setVisibility(show ? GONE : VISIBLE);
    }

    /**
     * Chooses the layout by auth code. "04" shows the days-left hint and "01" the activated layout
     * with an empty hint. Anything else, including null, shows the unactivated hint formatted with
     * a fixed "10".
     */
    private void refreshStatus() {
        ActivateResult result = RegisterManager.getInstance().getRegisterInfo();
        String buildStatus = result.getAuth();

        if ("04".equals(buildStatus)) {
            //试用版
            showActivated(false);
            hitText.setText(getFormattedString(R.string.activation_trial_days_left, "" + result.getDays()));
            statusText = "on trial";
        } else if ("01".equals(buildStatus)) {
            //正式版
            showActivated(true);
            hitText.setText("");
            statusText = "activated";
        } else {
            //未激活
            showActivated(false);
            hitText.setText(getFormattedString(R.string.activation_unactivated_usage_limit, "10"));
            statusText = "unactivated";
        }
    }

    /**
     * The dialog is built once and reused on later calls; its window is given the TYPE_PHONE
     * system window type rather than an activity window.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context);
            progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            progressDialog.setMessage(getStringRes(R.string.processing));
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void requestStatus() {
        sendEvent(new Event(MainSession.ACTION_ACTIVATE_CHECK));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_text_back:
                AnalyticsUtil.logEvent("server_activation_cancel");
                sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
                break;
            case R.id.view_eggs:
                onEggClicked();
                break;
            case R.id.tv_activate:
                String activationCode = codeInput.getText().toString();
                // Dashes are stripped, so "ABCD-1234" is sent as "ABCD1234". Input made only of
                // dashes ends up empty and shows the hint instead of sending.
                activationCode = TextUtils.isEmpty(activationCode) ? activationCode : activationCode.replaceAll("-", "");
                if (TextUtils.isEmpty(activationCode)) {
                    resultText.setText(R.string.activation_input_activation_code_hint);
                    break;
                } else {
                    resultText.setText("");
                    showProgress();
                    // The code goes out as the event extra with this view as the callback, and the
                    // progress dialog stays up until invoke handles the ACTION_ACTIVATE reply.
                    sendEventTo(new Event(MainSession.ACTION_ACTIVATE), this, activationCode);
                }
                break;
        }
    }

    @Override
    public void invoke(Event event, Object... args) {
        if (event.equals(MainSession.ACTION_ACTIVATE)) {
            if ((Boolean) args[0]) {
                resultText.setText("");
                showActivated(true);
                AnalyticsUtil.logEventLabelValue("server_activation_ok", "activate_state", "activated");
            } else {
                int result = (Integer) args[1];
                if (result == 0) {
                    resultText.setText(R.string.network_error);
                } else if (result == 39) {
                    resultText.setText(R.string.activation_input_activation_code_invalid);
                } else {
                    resultText.setText(R.string.activation_input_activation_code_hint);
                }
                AnalyticsUtil.logEventLabelValue("server_activation_ok", "activate_state", statusText);
            }
            dismissProgress();
        } else if (event.equals(MainSession.ACTION_ACTIVATE_CHECK)) {
            // A status reply closes any open dialog and redraws from the freshly stored
            // registration info.
            dismissProgress();
            refreshStatus();
        }
    }

    /**
     * Times of the last five taps on the hidden view, oldest first.
     */
    private long[] eggClickTimes = new long[5];

    /**
     * Shifts the window left and appends the current time, so the trigger fires when five taps
     * fall within 1000 ms. For example, taps at 0, 200, 400, 600 and 800 ms give 800 - 0 = 800 on
     * the fifth. The value from getEggs is then copied to the clipboard.
     */
    private void onEggClicked() {
        System.arraycopy(eggClickTimes, 1, eggClickTimes, 0, eggClickTimes.length - 1);
        eggClickTimes[eggClickTimes.length - 1] = SystemClock.uptimeMillis();

        if (SystemClock.uptimeMillis() - eggClickTimes[0] <= 1000) {

            String eggs = RegisterManager.getInstance().getEggs();

            //鸡蛋复制到剪贴板
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Eggs", eggs);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getContext(), "Hi, I am an egg", Toast.LENGTH_SHORT).show();

            // Zeroing the window means another trigger needs five fresh taps, not just one more.
            for (int i = 0, j = eggClickTimes.length; i < j; i++) {
                eggClickTimes[i] = 0;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribes before the base class clears its dispatcher and nulls context.
        unregisterStrings(MainSession.ACTION_ACTIVATE_CHECK);
        super.onDetachedFromWindow();
    }
}
