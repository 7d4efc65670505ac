/*
 * Invisible launch point: it closes itself at once and starts EasiAirService with the hide-panel
 * action when the launching intent carries a non-empty MIME type, or the default action otherwise,
 * while reporting resume and pause to AnalyticsUtil.
 */
package com.renvivex.easiair.server.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvivex.core.activity.BaseActivity;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.AnalyticsUtil;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so onCreate keeps running and handleIntent below
        // still starts the service.
        finish();

        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null && !TextUtils.isEmpty(intent.getType())) {
            EasiAirService.startWithAction(this, EasiAirService.ACTION_HIDE_PANEL);
        } else {
            EasiAirService.startWithAction(this, EasiAirService.ACTION_DEFAULT);
        }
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

}
