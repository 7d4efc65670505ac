/*
 * Shows a custom tip dialog whose title, buttons and dividers start hidden and appear only when a
 * setter supplies them, while the message view stays as laid out. The two button setters share
 * updateButtonBackground. When both buttons are shown, it styles them as left and right halves
 * with a divider between them; a lone button gets the full bottom background. Call order does not
 * matter, because whichever button is set second restyles both.
 */
package com.renvivex.easiair.server.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renvivex.screensharepro.server.R;

public class TipDialog extends Dialog {
    
    private TextView titleView;
    private TextView messageView;
    private TextView okButton;
    private TextView cancelButton;
    private View titleDivider;
    private View buttonDivider;
    
    public TipDialog(Context context) {
        this(context, R.style.LoadingDialog);
    }
    
    /**
     * Private, so every instance uses the LoadingDialog style.
     */
    private TipDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }
    
    private void initViews() {
        setContentView(R.layout.layout_dialog_tip);
        // Not cancelable by default, so back presses and outside taps do not close it; callers
        // close it from a button listener.
        setCancelable(false);
        
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        messageView = (TextView) findViewById(R.id.tv_dialog_message);
        okButton = (TextView) findViewById(R.id.tv_dialog_ok);
        cancelButton = (TextView) findViewById(R.id.tv_dialog_cancel);
        titleDivider = findViewById(R.id.view_dialog_divider_title);
        buttonDivider = findViewById(R.id.view_dialog_divider_btn);
        
        // Every optional part starts hidden so an unset part leaves no gap in the layout.
        titleView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        titleDivider.setVisibility(View.GONE);
        buttonDivider.setVisibility(View.GONE);
    }
    
    /**
     * Writes into the layout's own title view instead of the window title, and reveals its
     * divider.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
    }
    
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
    
    public void setOkButton(CharSequence text, View.OnClickListener clickListener) {
        okButton.setVisibility(View.VISIBLE);
        okButton.setText(text);
        okButton.setOnClickListener(clickListener);
        updateButtonBackground(okButton, cancelButton);
    }
    
    public void setCancelButton(CharSequence text, View.OnClickListener clickListener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(text);
        cancelButton.setOnClickListener(clickListener);
        updateButtonBackground(cancelButton, okButton);
    }
    
    /**
     * Example: setOkButton alone gives ok the full-width bottom background; a later
     * setCancelButton finds ok visible, shows the divider, and gives cancel the left background
     * and ok the right one.
     */
    private void updateButtonBackground(TextView thisButton, TextView anotherButton) {
        if(anotherButton.getVisibility() == View.VISIBLE) {
            buttonDivider.setVisibility(View.VISIBLE);
            cancelButton.setBackgroundResource(R.drawable.btn_white_bottom_left);
            okButton.setBackgroundResource(R.drawable.btn_white_bottom_right);
        } else {
            buttonDivider.setVisibility(View.GONE);
            thisButton.setBackgroundResource(R.drawable.btn_white_bottom);
        }
    }
}
