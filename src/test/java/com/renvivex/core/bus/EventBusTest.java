/*
 * Exercises the shared EventBus with two test modules: EchoModule answers with its int argument
 * plus one, and IpModule, registered once per address, answers with its own name. Each test builds
 * a BaseActivity, registers modules by class and posts from the activity, collecting what its
 * Callback2 receives, which must run on the main looper. Replies come from other threads, so
 * awaitReplies sleeps and drains the main looper, and tearDown destroys the activity and
 * unregisters every module.
 */
package com.renvivex.core.bus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renvivex.callback.Callback2;
import com.renvivex.core.activity.BaseActivity;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.subscriber.NamedSubscriber;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Modules get posted events on the bus pool; their send2 replies reach a view's Callback2 on the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBusTest {
    static final String ECHO = "test_echo";

    /** Answers each echo event with its argument plus one, as the app's handlers do (onAction + send2). */
    public static class EchoModule extends BaseSubscriber {
        public EchoModule(EventBus bus) {
            super(bus, ECHO);
        }

        @Override
        public void onAction(Event event, Object... args) {
            // args[0] is the int the view posted, and send2 ties the reply to this event; for
            // example 41 comes back as 42.
            if (matches(event, ECHO)) send2(event, (int) args[0] + 1);
        }
    }

    /** Keyed by the sender's IP, like the session handlers; answers with its own name. */
    public static class IpModule extends NamedSubscriber {
        public IpModule(EventBus bus, String ip) {
            super(bus, ip, ECHO);
        }

        @Override
        public void onAction(Event event, Object... args) {
            // Replies with name, which the last test shows to be the address given at
            // registration.
            sendTo(event, name);
        }
    }

    private final EventBus bus = EventBus.getInstance();
    /**
     * Callbacks add to this list while the test reads it; the copy-on-write list lets both happen
     * without locking.
     */
    private final List<Object> replies = new CopyOnWriteArrayList<>();
    private ActivityController<BaseActivity> controller;
    private BaseActivity view;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        view = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The bus is one process-wide instance, so modules left registered would still answer in
        // the next test.
        bus.unregisterModule(EchoModule.class);
        bus.unregisterModule(IpModule.class, "127.0.0.2");
        bus.unregisterModule(IpModule.class, "127.0.0.3");
    }

    private Callback2 record(final String tag) {
        return new Callback2() {
            @Override
            public void invoke(Event event, Object... extras) {
                // Fails the test if a reply is delivered off the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                replies.add(tag + extras[0]);
            }
        };
    }

    /**
     * Waits up to about 5 s (500 rounds of 10 ms) for count replies, draining the main looper each
     * round, then sleeps 50 ms and drains once more so an extra, unexpected reply also lands
     * before the assertion.
     */
    private void awaitReplies(int count) throws InterruptedException {
        for (int i = 0; i < 500 && replies.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredModuleRepliesToTheWaitingViewCallback() throws Exception {
        bus.registerModule(EchoModule.class);
        view.addSubscriber(new Event(ECHO), record("a"), 41);
        awaitReplies(1);
        // 41 is sent, the module adds one, and the callback puts its tag first: a42.
        assertEquals(List.of("a42"), replies);
    }

    @Test
    public void oneShotCallbacksGetOnlyTheirOwnReplyThenNamedOnesTakeOver() throws Exception {
        bus.registerModule(EchoModule.class);
        view.subscribeNamed(record("named"), ECHO);
        view.addSubscriber(new Event(ECHO), record("first"), 1);
        view.addSubscriber(new Event(ECHO), record("second"), 10);
        // Waits for both one-shot replies first, so the next post is the only reply in flight when
        // the named subscriber gets it.
        awaitReplies(2);
        view.post(new Event(ECHO), 100);
        awaitReplies(3);
        // Each one-shot callback saw only its own reply (1+1, 10+1); the named one got neither of
        // those, only the reply to the post of 100, as 101.
        assertEquals(List.of("first2", "second11", "named101"), replies);
    }

    @Test
    public void namedModulesAreKeyedBySenderIp() throws Exception {
        bus.registerModule(IpModule.class, "127.0.0.2");
        bus.registerModule(IpModule.class, "127.0.0.3");
        view.subscribeNamed(record(""), "127.0.0.2:" + ECHO, "127.0.0.3:" + ECHO);
        view.post(new Event(ECHO, "127.0.0.3"), 0);
        awaitReplies(1);
        assertEquals(List.of("127.0.0.3"), replies);
    }
}
