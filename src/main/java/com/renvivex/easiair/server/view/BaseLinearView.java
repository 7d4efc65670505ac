/*
 * Base LinearLayout for panels that talk over the event bus. While attached, it is registered with
 * the EventBus singleton and forwards each received event to its own EventDispatcher, built on the
 * main looper. The send, subscribe and unsubscribe methods are thin wrappers over that dispatcher,
 * so subclasses post events and attach Callback2 handlers without touching it directly. Attach and
 * detach also mark page start and end for analytics under the class's simple name.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.callback.Callback2;
import com.renvivex.callback.Subscriber;
import com.renvivex.dispatch.EventDispatcher;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.log.Logger;

public class BaseLinearView extends LinearLayout implements Subscriber {

    protected String tag = getClass().getSimpleName();
    /**
     * Available to subclasses and set to null on detach, so subclass code that runs after
     * super.onDetachedFromWindow has no context.
     */
    protected Context context;

    private EventDispatcher eventHandler;

    public BaseLinearView(Context context) {
        this(context, null);
    }

    public BaseLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Created once per view on the context's main looper; detach clears it but does not
        // replace it.
        eventHandler = new EventDispatcher(context.getMainLooper());
    }

    public String getStringRes(int resId) {
        return getResources().getString(resId);
    }

    public String getFormattedString(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this);
        AnalyticsUtil.onPageStart(tag);
        Logger.d(tag, "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.d(tag, "onDetachedFromWindow");
        if (eventHandler != null) {
            eventHandler.clear();
        }
        context = null;
        EventBus.getInstance().unregister(this);
        AnalyticsUtil.onPageEnd(tag);
        super.onDetachedFromWindow();
    }

    public void sendEvent(Event event, Object... extras) {
        eventHandler.post(event, extras);
    }

    public void sendEventTo(Event event, Callback2 callback, Object... extras) {
        eventHandler.addSubscriber(event, callback, extras);
    }

    public void sendStringsTo(Callback2 callback, String... actions) {
        eventHandler.subscribeNamed(callback, actions);
    }

    public void sendEventsTo(Callback2 callback, Event... actions) {
        eventHandler.subscribeEvents(callback, actions);
    }

    public void unregisterStrings(String... actions) {
        eventHandler.unsubscribeNamed(actions);
    }

    public void unregisterEvents(Event... actions) {
        eventHandler.unsubscribeEvents(actions);
    }

    /**
     * Every event the bus delivers while the view is attached is handed to the dispatcher.
     */
    @Override
    public void onEvent(Event event, Object... extras) {
        eventHandler.dispatch(event, extras);
    }
}
