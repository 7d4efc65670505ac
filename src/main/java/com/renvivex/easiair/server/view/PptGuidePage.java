/*
 * Overlay guide drawn over a half-transparent black backdrop that is hidden when built and shown
 * at most once per stored preference. showOnFirstLaunch checks and sets the "ppt_guide_page" flag,
 * and the OK button and hideGuide both hide the overlay.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.screensharepro.server.R;

public class PptGuidePage extends RelativeLayout {

    public PptGuidePage(Context context) {
        this(context, null);
    }

    public PptGuidePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {
        setBackgroundResource(R.color.black_alpha_50);
        inflate(context, R.layout.layout_ppt_guide_page, PptGuidePage.this);
        findViewById(R.id.tv_ppt_guide_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideGuide();
            }
        });
        // Stays hidden until showOnFirstLaunch decides otherwise.
        setVisibility(GONE);
    }

    public void showOnFirstLaunch() {
        if (SharedPrefs.getBoolean("ppt_guide_page", false)) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // The flag is written as soon as the guide appears, so it is not shown again even if
            // OK is never tapped.
            SharedPrefs.putValue("ppt_guide_page", true);
        }
    }

    public void hideGuide() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
    }
}
