/*
 * Forwards key-click broadcasts to one listener, but only when the intent's "key_code" extra
 * equals the Home key code. The receiver declares no filter itself, so whoever registers it
 * chooses which actions reach it; ACTION_KEY_CLICK is public for that use.
 */
package com.renvivex.easiair.server.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.renvivex.log.Logger;

public class HomeKeyReceiver extends BroadcastReceiver {
    public static final String ACTION_KEY_CLICK = "com.evrebex.renvivex.action.key_click";
    private static final String KEY_CODE_EXTRA = "key_code";
    /**
     * Null until setListener is called; Home presses that arrive earlier are logged and dropped.
     */
    private OnHomeKeyListener listener;

    public HomeKeyReceiver() {
    }

    public void setListener(OnHomeKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int keyCode = intent.getIntExtra(KEY_CODE_EXTRA, -1);
        Logger.d("HomeKeyReceiver", "onReceive: " + keyCode);
        if (KeyEvent.KEYCODE_HOME == keyCode) {
            if (listener != null) {
                listener.onHomeKeyPressed();
            }
        }
    }

    public interface OnHomeKeyListener {
        void onHomeKeyPressed();
    }
}
