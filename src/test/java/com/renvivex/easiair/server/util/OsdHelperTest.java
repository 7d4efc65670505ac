/*
 * Starts EasiAirService and watches the MCU object held by TestWirelessApplication.mcu. Showing
 * the overlay adds one no-touch area, hiding it (command 1) broadcasts an OSD-off intent, and
 * destroying the service deletes the area again. The area map is copied first so that only the
 * area this service adds is examined. tearDown destroys any service still running and releases the
 * command server.
 */
package com.renvivex.easiair.server.util;

import static com.renvivex.easiair.server.SenderClient.serviceIntent;
import static com.renvivex.easiair.server.SenderClient.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.TestWirelessApplication;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.libmcuservice.model.NoTouchArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        // Copy of the areas present before the start, so areas left by other tests are excluded.
        List<NoTouchArea> before = new ArrayList<>(TestWirelessApplication.mcu.getAreas().values());
        service = startService(service, serviceIntent(0));
        waitFor(() -> TestWirelessApplication.mcu.getAreas().size() > before.size());
        List<NoTouchArea> pin = new ArrayList<>(TestWirelessApplication.mcu.getAreas().values());
        pin.removeAll(before);
        assertEquals(1, pin.size());
        // A real area: its right edge lies past its left.
        assertTrue(pin.get(0).mRightBottomX > pin.get(0).mLeftTopX);

        // Command 1 hides the overlay; the last broadcast sent must be the OSD-off intent naming
        // this package.
        service = startService(service, serviceIntent(1));
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.evrebex.settingmenu.broadcast.OSD_OFF", last.getAction());
        assertEquals(app.getPackageName(), last.getStringExtra("intent-package-name"));

        // The area is deleted under the id the MCU's ack gave it.
        service.destroy();
        // Nulled so that tearDown doesn't destroy it a second time.
        service = null;
        // Captured in a local so the lambda can use it after pin is no longer in view.
        byte id = pin.get(0).mId;
        waitFor(() -> !TestWirelessApplication.mcu.getAreas().containsKey(id));
    }

    private static void waitFor(BooleanSupplier condition) {
        SenderClient.waitFor(condition, 10000, 0, 0, null);
    }
}
