package com.renvivex.libmcuservice;

import com.renvivex.libmcuservice.aidl.IMcuService;

import java.util.ArrayList;
import java.util.List;

/**
 * A box's link to the MCU service. Requests posted while the box has no service are queued and run
 * by work once the service arrives.
 */
abstract class AbstractConnection {

    private final List<Runnable> mPending = new ArrayList<>();

    abstract void onDisconnected();

    abstract void connectService(IMcuService service);

    abstract void onUnregister();

    /**
     * Called by McuMailboxes on every connect: the box takes its service first, then the queued
     * requests run.
     */
    void onConnected(IMcuService service) {
        connectService(service);
        work();
    }

    /**
     * Runs a snapshot of the queue and clears it first, so a runnable that posts again while still
     * disconnected queues for the next connect.
     */
    void work() {
        List<Runnable> runnables;
        synchronized (mPending) {
            runnables = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    void post(Runnable runnable) {
        synchronized (mPending) {
            mPending.add(runnable);
        }
    }
}
