/*
 * Shows a pin code one character per child TextView of the inflated frame layout. A null or empty
 * code is replaced by the placeholder string resource, and the placeholder is also shown right
 * after construction.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.renvivex.screensharepro.server.R;

public class PinCodeFrameView extends BaseLinearView {


    public PinCodeFrameView(Context context) {
        this(context, null);
    }

    public PinCodeFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(context, R.layout.layout_pin_code_frame, PinCodeFrameView.this);
        // Starts with the placeholder so the frame is not blank before a real code is set.
        setPinCode(null);
    }

    /**
     * Character i goes into child i, so the code's length must not exceed the number of TextView
     * children.
     */
    public void setPinCode(String pinCode) {
        if (TextUtils.isEmpty(pinCode)) {
            pinCode = getStringRes(R.string.main_pin_code_null);
        }

        int length = pinCode.length();
        for (int i = 0; i < length; i++) {
            ((TextView) getChildAt(i)).setText(String.valueOf(pinCode.charAt(i)));
        }
    }

}
