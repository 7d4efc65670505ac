/*
 * Screen presenter for module type 6 that shows the keyboard button by device type and, in PPT
 * mode, swaps the close, bubble and keyboard buttons for the exit and page buttons. The base
 * constructor calls initTypeViews, so pptGuidePage is set before any show or hide call.
 */
package com.renvivex.easiair.server.module;

import android.content.Context;
import android.view.View;

import com.renvivex.easiair.server.device.DeviceInfo;
import com.renvivex.easiair.server.view.PptGuidePage;
import com.renvivex.screensharepro.server.R;

public class PptScreenPresenter extends BaseScreenPresenter {

    private PptGuidePage pptGuidePage;

    public PptScreenPresenter(Context context, String id) {
        super(context, id, (byte) 6);
    }

    /**
     * Runs from the base constructor before this class's field initializers; pptGuidePage has no
     * initializer, so the value set here is kept.
     */
    @Override
    protected void initTypeViews() {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(moduleId);
        if (deviceInfo == null || !isKeyboardDeviceType(deviceInfo.getType())) {
            keyboardView.setVisibility(View.GONE);
        } else {
            keyboardView.setVisibility(View.VISIBLE);
        }
        pptGuidePage = (PptGuidePage) findView(R.id.ppt_guide_page);
    }

    /**
     * Device types 3, 4, 5 and 6 show the keyboard button; a missing device hides it.
     */
    private boolean isKeyboardDeviceType(int deviceType) {
        return deviceType == 5 || deviceType == 3 ||
                deviceType == 6 || deviceType == 4;
    }

    @Override
    protected void showPptControls() {
        pptGuidePage.showOnFirstLaunch();
        exitPptImage.setVisibility(View.VISIBLE);
        pptBackwardImage.setVisibility(View.VISIBLE);
        pptForwardImage.setVisibility(View.VISIBLE);
        closeImage.setVisibility(View.GONE);
        bubbleView.setVisibility(View.GONE);
        keyboardView.setVisibility(View.GONE);
    }

    @Override
    protected void hidePptControls() {
        pptGuidePage.hideGuide();
        if (exitPptImage.getVisibility() == View.VISIBLE) {
            exitPptImage.setVisibility(View.GONE);
            pptBackwardImage.setVisibility(View.GONE);
            pptForwardImage.setVisibility(View.GONE);
            closeImage.setVisibility(View.VISIBLE);
            bubbleView.setVisibility(View.VISIBLE);
            DeviceInfo deviceInfo = DeviceManager.getInstance().getDevice(moduleId);
            keyboardView.setVisibility(deviceInfo != null && isKeyboardDeviceType(deviceInfo.getType())
                    ? View.VISIBLE : View.GONE);
        }
    }
}
