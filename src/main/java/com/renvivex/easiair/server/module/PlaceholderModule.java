/*
 * Screen presenter of module type 7 that hides its keyboard view and always reports that PPT mode
 * is off.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.view.View;

public class PlaceholderModule extends BaseScreenPresenter {

    public PlaceholderModule(Context context, String moduleId) {
        super(context, moduleId, (byte)7);
    }

    /**
     * 隐藏占位视图
     */
    @Override
    protected void initTypeViews() {
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    public boolean isPptMode() {
        return false;
    }
}
