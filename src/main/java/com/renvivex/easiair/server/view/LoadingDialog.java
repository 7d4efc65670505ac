/*
 * Shows a non-cancelable loading dialog with a message and a dot count that changes once a second.
 * A Handler re-posts itself every 1000 ms, cycling through zero to three dots. onStart restarts
 * the cycle and onStop removes every pending message, so it ticks only while the dialog is shown.
 */
package com.renvivex.easiair.server.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.renvivex.screensharepro.server.R;

public class LoadingDialog extends Dialog{

    private TextView messageView;

    private TextView dotsView;

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    public LoadingDialog(Context context) {
        this(context, R.style.LoadingDialog);
    }

    private void initViews () {
        setContentView(R.layout.layout_loading_dialog);
        setCancelable(false);
        messageView = (TextView) findViewById(R.id.dialog_tv);
        dotsView = (TextView) findViewById(R.id.dialog_loading_tv);

        // The handler field is set before this runs, because field initializers run right after
        // super() returns.
        dotsHandler.sendEmptyMessageDelayed(0, 1000L);
    }

    private Handler dotsHandler = new Handler () {
        String dots;
        int dotCount;
        public void handleMessage(Message msg) {
            // dotCount runs 0, 1, 2, 3, then resets, so the text goes "", ".", "..", "...", "" and
            // so on.
            if (dotCount == 4) dotCount = 0;
            dots = "";
            for (int i = 0; i < dotCount; i++) {
                dots = dots + ".";
            }
            dotCount ++;
            dotsView.setText(dots);
            sendEmptyMessageDelayed(0, 1000L);
            super.handleMessage(msg);
        }
    };

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing first leaves exactly one pending tick, even if one was already queued by
        // initViews.
        dotsHandler.removeMessages(0);
        dotsHandler.sendEmptyMessageDelayed(0, 1000L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dotsHandler.removeCallbacksAndMessages(null);
    }
}
