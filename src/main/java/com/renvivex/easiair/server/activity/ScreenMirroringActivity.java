/*
 * Hands each launch intent, new intent and activity result to the ScreenMirroringHelper singleton,
 * passing itself so the helper can act on this activity. While alive it listens for the
 * desktop-mirroring-stop event and passes that event's first argument, a string, to
 * onMirroringStop; onDestroy removes the subscription.
 */
package com.renvivex.easiair.server.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renvivex.core.activity.BaseActivity;
import com.renvivex.core.bus.Event;
import com.renvivex.callback.Callback2;
import com.renvivex.easiair.server.handler.RemoteDesktopHandler;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.easiair.server.util.ScreenMirroringHelper;
import com.renvivex.log.Logger;

public class ScreenMirroringActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(tag, "onCreate");
        ScreenMirroringHelper.getInstance().onHandleMirroringModule(getIntent(), this);
        // The callback reads only args[0] as a String, so every post of this action must carry
        // that argument first.
        subscribeNamed(new Callback2() {
            @Override
            public void invoke(Event event, Object... args) {
                ScreenMirroringHelper.getInstance().onMirroringStop(ScreenMirroringActivity.this, ((String) args[0]));
            }
        }, RemoteDesktopHandler.ACTION_DESKTOP_MIRRORING_STOP);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(tag, "onNewIntent");
        // A repeated launch reaching this existing instance is handled the same way as the first
        // intent in onCreate.
        ScreenMirroringHelper.getInstance().onHandleMirroringModule(intent, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenMirroringHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        Logger.d(tag, "finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Logger.d(tag, "onDestroy");
        unsubscribeNamed(RemoteDesktopHandler.ACTION_DESKTOP_MIRRORING_STOP);
        super.onDestroy();
    }

}
