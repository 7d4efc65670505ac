package com.renvivex.easiair.server.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.renvivex.easiair.server.activity.MainActivity;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.view.MainPopupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** System broadcasts as the app receives them: boot from the manifest, the rest while the overlay runs. */
@RunWith(RobolectricTestRunner.class)
public class SWSTBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<EasiAirService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ResponseSender.getInstance().release();
    }

    @Test
    public void bootWithAutoStartStartsTheServiceHidden() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, launch).create();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EasiAirService.class.getName(), start.getComponent().getClassName());
        assertEquals(EasiAirService.ACTION_START, start.getIntExtra("EasiAirService", -1));
    }

    @Test
    public void bootWithAutoStartOffStartsNothing() {
        SharedPrefs.putValue("automatic_starting", false);
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void localeChangeRebuildsTheOverlay() {
        MainPopupView first = start(startIntent(0));
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        long end = System.currentTimeMillis() + 10000;
        Intent rebuild = null;
        while (rebuild == null) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getIntExtra("EasiAirService", -1) == EasiAirService.ACTION_HIDE) rebuild = started;
        }
        MainPopupView second = start(rebuild);
        assertNotSame(first, second);
        assertFalse(first.isAttachedToWindow());
        assertEquals(View.GONE, second.getVisibility());
    }

    private Intent startIntent(int action) {
        shadowOf(app).clearStartedServices();
        EasiAirService.startWithAction(app, action);
        return shadowOf(app).getNextStartedService();
    }

    private MainPopupView start(Intent intent) {
        if (service == null) service = Robolectric.buildService(EasiAirService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof MainPopupView && view.isAttachedToWindow()) return (MainPopupView) view;
        }
        throw new AssertionError("no overlay on screen");
    }
}
