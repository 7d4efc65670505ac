/*
 * Four no-argument callbacks that a listener passed to Dongle.addKeyListener must implement, named
 * for click, double click, long press and release.
 */
package com.renvivex.dongle.inter;

public interface IKeyListener {
    void OnDongleClick();
    void OnDongleDoubleClick();
    void OnDongleLongPress();
    void OnDongleLongPressReleased();
}
