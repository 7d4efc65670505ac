/*
 * Connects an activity to the process-wide EventBus. onCreate builds an EventDispatcher on the
 * main looper and then adds the activity to the bus, so bus events that reach onEvent are handed
 * to that dispatcher. Every subscribe and unsubscribe method forwards to the same dispatcher, so
 * these methods fail with a null dispatcher if called before onCreate.
 */
package com.renvivex.core.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.renvivex.callback.Callback2;
import com.renvivex.callback.Subscriber;
import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.dispatch.EventDispatcher;

public class BaseActivity extends FragmentActivity implements Subscriber {

    protected String tag = getClass().getSimpleName();
    private EventDispatcher messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dispatcher is built before the activity joins the bus, so any event forwarded to
        // onEvent already has a dispatcher to reach.
        messageHandler = new EventDispatcher(getMainLooper());
        EventBus.getInstance().addSubscriber(this);
    }

    public void post(Event type, Object... objects) {
        messageHandler.post(type, objects);
    }

    public void addSubscriber(Event type, Callback2 callback, Object... objects) {
        messageHandler.addSubscriber(type, callback, objects);
    }

    public void subscribeNamed(Callback2 callback, String... names) {
        messageHandler.subscribeNamed(callback, names);
    }

    public void subscribeEvents(Callback2 callback, Event... events) {
        messageHandler.subscribeEvents(callback, events);
    }

    public void unsubscribeNamed(String... names) {
        messageHandler.unsubscribeNamed(names);
    }

    public void unsubscribeEvents(Event... events) {
        messageHandler.unsubscribeEvents(events);
    }

    /**
     * Whether the event's full key equals the given action.
     *
     * @param event
     *            onsite event
     * @param action
     *            full key to compare with
     */
    public boolean matches(@NonNull Event event, String action) {
        // A String argument is compared with getFullKey, which is "key:action" when a key is set;
        // for Event("open","a") the action must be "a:open".
        return event.equals(action);
    }

    /**
     * Event matches both action and key
     *
     * @param event
     * @param action
     * @param key
     */
    public boolean matches(@NonNull Event event, String action, String key) {
        return event.matches(action, key);
    }

    @Override
    public void onEvent(Event event, Object... objects) {
        // Bus deliveries are handed to the dispatcher created with the main looper.
        messageHandler.dispatch(event, objects);
    }

    @Override
    protected void onDestroy() {
        // The dispatcher is cleared and the activity is dropped from the bus's subscriber set
        // before the framework teardown runs.
        messageHandler.clear();
        EventBus.getInstance().removeSubscriber(this);
        super.onDestroy();
    }
}
