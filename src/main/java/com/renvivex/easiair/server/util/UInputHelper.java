/*
 * Turns remote input requests into key, pointer and wheel events on a `HidKeyEvents` device. The
 * device sends them through a `UdpSender` to port 6060 on the loopback address. Coordinates arrive
 * on a 0..65535 scale and are converted to screen pixels before forwarding. `open` must be called
 * before sending events and `close` when done. Double presses block the calling thread between the
 * two presses.
 */
package com.renvivex.easiair.server.util;

import com.evrebex.rmi.UdpSender;
import com.renvivex.log.Logger;

public class UInputHelper {
    private static final String LOG_TAG = "UInputHelper";

    private static final int DOUBLE_PRESS_DELAY_MS = 200;

    private static final String HOST = "127.0.0.1";
    private static final int PORT = 6060;

    private HidKeyEvents device;

    /**
     * Width and height go only to the device; the scaling below uses `SystemUtil`'s screen size,
     * not these values.
     */
    public UInputHelper(int width, int height) {
        device = new HidKeyEvents(new UdpSender(HOST, PORT), width, height);
    }

    public void open() {
        device.open();
    }

    public void close() {
        device.close();
    }

    public boolean keyDown(int code) {
        return device.keyDown(code);
    }

    public boolean keyUp(int code) {
        return device.keyUp(code);
    }

    public boolean keyPress(int code, boolean longPress, boolean withUp) {
        return device.keyPress(code, longPress, withUp);
    }

    /**
     * Sends two presses 200 ms apart and returns true only if both succeed. If the first fails, no
     * second press is tried. An interrupt during the wait returns false after only one press.
     */
    public boolean keyDoublePress(int code) {
        boolean success = false;
        if (keyPress(code, false, false)) {
            try {
                Thread.sleep(DOUBLE_PRESS_DELAY_MS);
            } catch (InterruptedException e) {
                Logger.error(LOG_TAG, "keyDoublePress InterruptedException", e);
                return false;
            }
            success = keyPress(code, false, false);
        }
        return success;
    }

    public boolean moveRelative(double dx, double dy) {
        int x = scaleX(dx);
        int y = scaleY(dy);
        return device.relPointSet(x, y);
    }

    public boolean scroll(double dy) {
        // Integer division truncates toward zero, so only the sign matters and each call sends at
        // most one wheel step. Example: with a height of 1080 and dy 100, the scaled value is 1,
        // and 1/3 is 0, so nothing is sent and the result is false.
        int y = scaleY(dy) / 3;
        boolean success = false;
        if (y > 0) {
            success = wheelForward();
        } else if (y < 0) {
            success = wheelBackward();
        }
        return success;
    }

    public boolean wheelForward() {
        return device.relWheelForward();
    }

    public boolean wheelBackward() {
        return device.relWheelBackward();
    }

    public boolean pressAbsolute(double absX, double absY) {
        int x = scaleX(absX);
        int y = scaleY(absY);
        return device.absPointPress(x, y);
    }

    public boolean downAbsolute(double absX, double absY) {
        int x = scaleX(absX);
        int y = scaleY(absY);
        return device.absPointDown(x, y);
    }

    public boolean moveAbsolute(double absX, double absY) {
        int x = scaleX(absX);
        int y = scaleY(absY);
        return device.absPointMove(x, y);
    }

    public boolean upAbsolute() {
        return device.absPointUp();
    }

    /**
     * Same timing and failure rules as `keyDoublePress`, with two absolute presses at the same
     * point.
     */
    public boolean doublePressAbsolute(double absX, double absY) {
        boolean success = false;
        if (pressAbsolute(absX, absY)) {
            try {
                Thread.sleep(DOUBLE_PRESS_DELAY_MS);
            } catch (InterruptedException e) {
                Logger.error(LOG_TAG, "absPointDoublePress InterruptedException", e);
                return false;
            }
            success = pressAbsolute(absX, absY);
        }
        return success;
    }

    public boolean sendRaw(int type, int code, int value) {
        return device.sendKeyEvent(type, code, value);
    }

    private int scaleX(double value) {
        // Maps 0..65535 onto 0..width. Example: with a width of 1920 and a value of 32768,
        // 1920*32768/65535 ≈ 960.01, which truncates to 960.
        return (int) (SystemUtil.getScreenWidth() * value / 65535);
    }

    private int scaleY(double value) {
        return (int) (SystemUtil.getScreenHeight() * value / 65535);
    }
}
