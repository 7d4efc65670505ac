/*
 * Runnable that carries one event and its arguments to EventBus.distribute on a pool thread,
 * printing any Throwable so it never escapes run.
 */
package com.renvivex.core.bus;

class DispatchTask implements Runnable {

    final EventBus bus;
    final Event event;
    final Object[] args;

    DispatchTask(EventBus eventbus, Event evt, Object[] params) {
        bus = eventbus;
        event = evt;
        args = params;
    }

    @Override
    public void run() {
        try {
            bus.distribute(event, args);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
