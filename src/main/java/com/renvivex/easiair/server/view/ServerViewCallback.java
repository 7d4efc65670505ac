/*
 * Callbacks for changes in a server view's running state, type and visibility.
 */
package com.renvivex.easiair.server.view;

public interface ServerViewCallback {
    void onStateChanged(boolean running, int type);
    void onRunningChanged(boolean isRunning);
    void onShow();
    void onHide();
}
