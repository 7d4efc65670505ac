package com.renvivex.easiair.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.renvivex.easiair.server.TestWirelessApplication;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.libmcuservice.model.NoTouchArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The overlay and the floating PIN as the TV's MCU service (the stand-in) sees them. */
@RunWith(RobolectricTestRunner.class)
public class OsdHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<EasiAirService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ResponseSender.getInstance().release();
    }

    @Test
    public void floatingPinHoldsANoTouchAreaAndHidingTheOverlayTurnsTheOsdOff() {
        List<NoTouchArea> before = new ArrayList<>(TestWirelessApplication.mcu.getAreas().values());
        start(0);
        waitFor(() -> TestWirelessApplication.mcu.getAreas().size() > before.size());
        List<NoTouchArea> pin = new ArrayList<>(TestWirelessApplication.mcu.getAreas().values());
        pin.removeAll(before);
        assertEquals(1, pin.size());
        assertTrue(pin.get(0).mRightBottomX > pin.get(0).mLeftTopX);

        start(1);
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.evrebex.settingmenu.broadcast.OSD_OFF", last.getAction());
        assertEquals(app.getPackageName(), last.getStringExtra("intent-package-name"));

        // The area is deleted under the id the MCU's ack gave it.
        service.destroy();
        service = null;
        byte id = pin.get(0).mId;
        waitFor(() -> !TestWirelessApplication.mcu.getAreas().containsKey(id));
    }

    private void start(int action) {
        shadowOf(app).clearStartedServices();
        EasiAirService.startWithAction(app, action);
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(EasiAirService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
