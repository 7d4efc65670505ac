/*
 * Starts EasiAirService through the same helper the app uses, then drives the windows it adds: the
 * main popup, its menu panels, the floating PIN and its settings panel. start() hands each action
 * intent to one shared service controller and returns the attached popup. deliver() forwards any
 * further service starts the views request, so actions that travel through the service finish
 * inside the test. Touch and key events go straight to window views, and the main looper is
 * advanced in 100 ms steps. Work that completes off those steps is waited for with
 * SenderClient.waitFor.
 */
package com.renvivex.easiair.server.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.easiair.server.handler.ConnectHandler;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.net2.ResponseSender;
import com.renvivex.easiair.server.service.EasiAirService;
import com.renvivex.easiair.server.util.SharedPrefs;
import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.screensharepro.server.R;
import com.renvivex.subscriber.BaseSubscriber;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The overlay as EasiAirService puts it on screen: service actions, menu panels and settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class OverlayTest {

    private Application app;
    /**
     * Built on the first start() and reused by every later call so all actions reach the same
     * service; destroyed in tearDown when it was created.
     */
    private ServiceController<EasiAirService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Released on every teardown so the next test starts the response sender anew.
        ResponseSender.getInstance().release();
    }

    @Test
    public void actionsShowHideAndRebuildTheOverlayWithThePin() {
        // Collects every PIN the connect handler publishes; the last one is what the overlay
        // should show.
        List<String> pins = new CopyOnWriteArrayList<>();
        Subscriber spy = (event, args) -> {
            if (event.equals(ConnectHandler.ACTION_GET_PIN_NUM) && args.length == 1) pins.add((String) args[0]);
        };
        EventBus.getInstance().register(spy);
        try {
            MainPopupView first = start(0);
            TextView pin = first.findViewById(R.id.pin_textView);
            // The PIN text is set after start returns, so it is compared with the latest published
            // value by waiting.
            waitFor(() -> !pins.isEmpty() && pins.get(pins.size() - 1).equals(pin.getText().toString()));
            assertEquals(View.VISIBLE, first.getVisibility());

            // Action 1 hides the overlay but keeps the same view instance.
            start(1);
            assertEquals(View.GONE, first.getVisibility());

            // Action 5 replaces the overlay with a new view and detaches the old one; the new view
            // must show the current PIN again.
            MainPopupView second = start(5);
            assertNotSame(first, second);
            assertFalse(first.isAttachedToWindow());
            TextView rebuiltPin = second.findViewById(R.id.pin_textView);
            waitFor(() -> pins.get(pins.size() - 1).equals(rebuiltPin.getText().toString()));
        } finally {
            // Unregistered in finally so a failed assertion does not leave the spy on the shared
            // bus.
            EventBus.getInstance().unregister(spy);
        }
    }

    @Test
    public void menuOpensEachOfItsFourPanelsAndBackClosesThem() {
        MainPopupView overlay = start(0);
        FrameLayout container = overlay.findViewById(R.id.fragment);
        // Ordered as menu rows 0 to 3, so item i must open panels[i].
        Class<?>[] panels = {AboutView.class, ActivationView.class, ModeSettingView.class, SettingsView.class};
        for (int i = 0; i < panels.length; i++) {
            ListView menu = openMenu(overlay);
            assertEquals(4, menu.getCount());
            menu.performItemClick(menu.getChildAt(i), i, i);
            idle();
            assertTrue(panels[i].isInstance(container.getChildAt(0)));
            // Back must close the panel and empty the container before the next round opens the
            // menu again.
            overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void aboutChecksThroughBuglyAndWithNoUpdateServerEndsInNetworkErrorWithRetry() {
        // Item 0 opens the about panel, which starts an update check at once.
        View about = openPanel(start(0), 0);
        TextView message = about.findViewById(R.id.tv_about_message);
        assertEquals(app.getString(R.string.about_checking_update), message.getText().toString());
        // No update server answers, so the check ends in the network error and the bottom action
        // becomes a retry.
        waitFor(() -> message.getText().toString().equals(app.getString(R.string.network_error)));
        TextView action = about.findViewById(R.id.tv_about_bottom);
        assertEquals(app.getString(R.string.about_retry_update), action.getText().toString());
    }

    @Test
    public void settingsSaveAndTellTheAppAndAdvancedPinAsksFirst() {
        List<Event> rateChanges = new CopyOnWriteArrayList<>();
        // Records each rate-change event posted after the PIN refresh setting changes.
        new BaseSubscriber(EventBus.getInstance(), MainSession.ACTION_PIN_CODE_RATE_CHANGED) {
            @Override
            public void onAction(Event event, Object... extras) {
                rateChanges.add(event);
            }
        };
        MainPopupView overlay = start(0);
        View settings = openPanel(overlay, 3);

        ((Spinner) settings.findViewById(R.id.sp_pin_refresh_frequency)).setSelection(2);
        // Waits for the rate-change event; spinner position 2 is then expected to be stored as 3.
        waitFor(() -> !rateChanges.isEmpty());
        assertEquals(3, SharedPrefs.getInt("pin_refresh_frequency", 1));

        ((Spinner) settings.findViewById(R.id.sp_pin_show)).setSelection(1);
        // Show position 1 minimizes the floating PIN and is stored as 1.
        View pinMinimized = floatingPin().findViewById(R.id.pin_minimize_view);
        waitFor(() -> pinMinimized.getVisibility() == View.VISIBLE);
        assertEquals(1, SharedPrefs.getInt("pin_show_status", 0));

        SlipSwitch advanced = settings.findViewById(R.id.ss_pin_code_mode);
        boolean before = advanced.getSwitchState();
        // The switch flips at once and opens a confirm dialog; cancel flips it back and leaves the
        // saved mode as it was.
        tap(advanced);
        TipDialog ask = (TipDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(!before, advanced.getSwitchState());
        ask.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(ask.isShowing());
        assertEquals(before, advanced.getSwitchState());
        assertEquals(before, SharedPrefs.getBoolean("advanced_pin_code_mode", false));
    }

    @Test
    public void minimizeIconOutsideTouchAndBackHideTheOverlayAndActionsBringItBack() {
        MainPopupView overlay = start(0);
        overlay.findViewById(R.id.icon_text_minimize).performClick();
        // deliver() passes on any service start the click requested before visibility is checked.
        deliver();
        assertEquals(View.GONE, overlay.getVisibility());

        // Action 0 shows the same overlay view again, so the reference held above stays valid.
        start(0);
        press(overlay, MotionEvent.ACTION_DOWN, 400, 200); // on the centre card: stays
        assertEquals(View.VISIBLE, overlay.getVisibility());
        press(overlay, MotionEvent.ACTION_DOWN, 5, 5); // in the margin outside it: minimizes
        assertEquals(View.GONE, overlay.getVisibility());

        start(0); // shown again after a minimize, Back still reaches the overlay
        back(overlay);
        assertEquals(View.GONE, overlay.getVisibility());

        start(4); // device list; 2 leaves it, Back closes it, then 2 hides and 3 shows again
        FrameLayout container = overlay.findViewById(R.id.fragment);
        assertTrue(container.getChildAt(0) instanceof DevicesManagerView);
        start(2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        back(overlay);
        assertEquals(0, container.getChildCount());
        start(2);
        assertEquals(View.GONE, overlay.getVisibility());
        start(3);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void floatingPinSnapsToTheNearerEdgeAboveTheRestrictedArea() {
        start(0);
        View pin = floatingPin();
        // These layout params are updated by the drag, so each assertion reads the window's
        // current position.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) pin.getLayoutParams();
        int width = SystemUtil.getScreenWidth(), height = SystemUtil.getScreenHeight(); // as the app sees it
        dragWindowTo(pin, at, width / 4, height / 2); // nearer the left side than the top
        // The drop point (width/4, height/2) is nearer the left edge, so x snaps to 0 and y is
        // kept.
        assertEquals(0, at.x);
        assertEquals(height / 2, at.y);
        dragWindowTo(pin, at, width / 2 + 10, height); // right side; y held above the restricted area (60 dp)
        // A drop at the bottom, right of centre, snaps x to the right edge. For example, a 1920
        // wide screen and a 200 wide pin give 1720, and y is clamped to height minus 60.
        assertEquals(width - pin.getWidth(), at.x);
        assertEquals(height - 60, at.y);
        dragWindowTo(pin, at, width / 2 + 10, 5); // nearer the top
        // Near the top, y snaps to 0 and x stays where it was dropped.
        assertEquals(width / 2 + 10, at.x);
        assertEquals(0, at.y);
    }

    @Test
    public void tapOnTheFloatingPinOpensItsPanelForShowModeAndGoTo() {
        // Action 1 hides the overlay, so the floating PIN and its settings panel are the windows
        // in use.
        MainPopupView overlay = start(1);
        View pin = floatingPin();
        PinSettingView panel = null;
        // The last PinSettingView among the window roots is taken; if none exists, panel stays
        // null and the layout read below throws.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof PinSettingView) panel = (PinSettingView) view;
        }
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) pin.getLayoutParams();
        WindowManager.LayoutParams panelAt = (WindowManager.LayoutParams) panel.getLayoutParams();
        // tapOnce waits past the double-tap window, so the tap counts as single and opens the
        // panel.
        tapOnce(pin, at.x + 10, 10);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(at.x + pin.getWidth(), panelAt.x + panel.getWidth()); // below, right edges in line
        // The panel's top sits 4 below the pin's bottom edge.
        assertEquals(at.y + pin.getHeight() + 4, panelAt.y);

        panel.findViewById(R.id.rb_minimize).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_minimize_view).getVisibility());
        assertEquals(1, SharedPrefs.getInt("pin_show_status", 0));

        tapOnce(pin, at.x + 10, 10);
        // A touch reported outside the panel's window closes it.
        press(pin, MotionEvent.ACTION_OUTSIDE, 5, 900);
        assertEquals(View.GONE, panel.getVisibility());

        tapOnce(pin, at.x + 10, 10);
        panel.findViewById(R.id.tv_go_to).performClick(); // "open main window" shows the hidden overlay
        // Each poll first delivers pending service starts, since the go-to click reaches the
        // hidden overlay through them.
        waitFor(() -> {
            deliver();
            return overlay.getVisibility() == View.VISIBLE;
        });
    }

    /** Starts the service with the action as the app does, and returns the overlay on screen. */
    private MainPopupView start(int action) {
        // Clearing earlier starts makes getNextStartedService return the start made by this call.
        shadowOf(app).clearStartedServices();
        EasiAirService.startWithAction(app, action);
        Intent intent = shadowOf(app).getNextStartedService();
        // Only the first call creates the service; later calls hand their intent to the same
        // controller.
        if (service == null) {
            service = Robolectric.buildService(EasiAirService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        idle();
        // Returns the first attached popup, skipping detached ones left from a rebuild.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof MainPopupView && view.isAttachedToWindow()) return (MainPopupView) view;
        }
        throw new AssertionError("no overlay on screen");
    }

    private View floatingPin() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof PinView) return view;
        }
        throw new AssertionError("no floating PIN on screen");
    }

    private ListView openMenu(MainPopupView overlay) {
        overlay.findViewById(R.id.icon_text_menu).performClick();
        idle();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The menu lives in its own window, so every window root is searched for a list that
            // is shown.
            ListView list = view.findViewById(R.id.listview);
            if (list != null && list.isShown()) return list;
        }
        throw new AssertionError("menu not shown");
    }

    private View openPanel(MainPopupView overlay, int item) {
        ListView menu = openMenu(overlay);
        menu.performItemClick(menu.getChildAt(item), item, item);
        idle();
        return ((FrameLayout) overlay.findViewById(R.id.fragment)).getChildAt(0);
    }

    /** Hands the service every start the app asked for, as Android would. */
    private void deliver() {
        idle();
        // Drains every queued start and runs only those aimed at EasiAirService; the rest are
        // dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(EasiAirService.class.getName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Idles again so work posted by those commands runs before the caller checks state.
        idle();
    }

    private void back(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        deliver();
    }

    /** One touch event at screen coordinates (the window's own for the overlay). */
    private void press(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and deliver() runs any service start the event
        // caused.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        deliver();
    }

    /** A tap, confirmed as single once the double-tap time has passed. */
    private void tapOnce(View view, int x, int y) {
        press(view, MotionEvent.ACTION_DOWN, x, y);
        press(view, MotionEvent.ACTION_UP, x, y);
        // Advances the looper 400 ms so the pending single-tap confirmation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Drags the window by a finger on it so that it would stand at x, y before it snaps. */
    private void dragWindowTo(View view, WindowManager.LayoutParams at, int x, int y) {
        // The finger grabs 10 inside the window's top-left corner and is released at x+10, y+10,
        // so the corner lands on x, y.
        int fromX = at.x + 10, fromY = at.y + 10;
        press(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 4; i++) {
            // Moves in four equal steps. For example, from 10 towards 490 the finger passes 130,
            // 250, 370 and 490.
            press(view, MotionEvent.ACTION_MOVE, fromX + (x + 10 - fromX) * i / 4, fromY + (y + 10 - fromY) * i / 4);
        }
        press(view, MotionEvent.ACTION_UP, x + 10, y + 10);
    }

    /**
     * Dispatches a down and an up 50 ms apart at (10, 10) rather than calling performClick, so the
     * view sees a real touch sequence.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private void idle() {
        // Runs main-looper tasks due within the next 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitFor(BooleanSupplier condition) {
        // Used where results arrive later than idle() alone makes them run.
        SenderClient.waitFor(condition, 10000, 100, 0, null);
    }
}
