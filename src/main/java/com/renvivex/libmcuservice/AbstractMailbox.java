/*
 * Bridges lifecycle events from an AbstractConnection to subclasses: a disconnect clears the
 * service, a connect hands over the IMcuService, finished work triggers onWorkDone, and
 * unregistering triggers release.
 */
package com.renvivex.libmcuservice;

import com.renvivex.libmcuservice.aidl.IMcuService;

public abstract class AbstractMailbox {

    /**
     * Built during field initialisation, so each subclass instance owns its own connection, and
     * that connection's callbacks reach only that instance.
     */
    protected AbstractConnection mConnection = new AbstractConnection() {
        @Override
        void onDisconnected() {
            AbstractMailbox.this.clearService();
        }

        @Override
        void connectService(IMcuService service) {
            AbstractMailbox.this.initService(service);
        }

        @Override
        void work() {
            super.work();
            AbstractMailbox.this.onWorkDone();
        }

        @Override
        void onUnregister() {
            AbstractMailbox.this.release();
        }
    };

    protected abstract void onWorkDone();

    protected abstract void clearService();

    protected abstract void initService(IMcuService service);

    protected abstract void release();
}
