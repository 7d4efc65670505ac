// Stand-in for com.evrebex.rmi (remote input library, not served): keyboard, mouse and touch input as Linux input events.
package com.evrebex.rmi;

public class HidEvents {
    private static final int EV_SYN = 0;
    private static final int EV_KEY = 1;
    private static final int EV_REL = 2;
    private static final int EV_ABS = 3;
    private static final int SYN_REPORT = 0;
    private static final int REL_X = 0;
    private static final int REL_Y = 1;
    private static final int REL_WHEEL = 8;
    private static final int ABS_X = 0;
    private static final int ABS_Y = 1;
    private static final int BTN_TOUCH = 0x14a;
    private static final int LONG_PRESS_MS = 1000;

    private final ISender sender;
    private final int width;
    private final int height;
    private boolean opened;

    /** width and height are the absolute axes' ranges. */
    public HidEvents(ISender sender, int width, int height) {
        this.sender = sender;
        this.width = width;
        this.height = height;
    }

    public boolean open() {
        opened = true;
        return true;
    }

    public boolean close() {
        opened = false;
        return true;
    }

    private boolean emit(int type, int code, int value) {
        return opened && sender.write(type, code, value);
    }

    private boolean sync() {
        return emit(EV_SYN, SYN_REPORT, 0);
    }

    public boolean keyDown(int code) {
        return emit(EV_KEY, code, 1) && sync();
    }

    public boolean keyUp(int code) {
        return emit(EV_KEY, code, 0) && sync();
    }

    /** Presses the key, held about a second when longPress; released only when withUp. */
    public boolean keyPress(int code, boolean longPress, boolean withUp) {
        if (!keyDown(code)) {
            return false;
        }
        if (longPress) {
            try {
                Thread.sleep(LONG_PRESS_MS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !withUp || keyUp(code);
    }

    public boolean relPointSet(int dx, int dy) {
        return emit(EV_REL, REL_X, dx) && emit(EV_REL, REL_Y, dy) && sync();
    }

    public boolean relWheelForward() {
        return emit(EV_REL, REL_WHEEL, 1) && sync();
    }

    public boolean relWheelBackward() {
        return emit(EV_REL, REL_WHEEL, -1) && sync();
    }

    private boolean abs(int x, int y) {
        return emit(EV_ABS, ABS_X, Math.max(0, Math.min(x, width))) && emit(EV_ABS, ABS_Y, Math.max(0, Math.min(y, height)));
    }

    public boolean absPointDown(int x, int y) {
        return abs(x, y) && emit(EV_KEY, BTN_TOUCH, 1) && sync();
    }

    public boolean absPointMove(int x, int y) {
        return abs(x, y) && sync();
    }

    public boolean absPointUp() {
        return emit(EV_KEY, BTN_TOUCH, 0) && sync();
    }

    public boolean absPointPress(int x, int y) {
        return absPointDown(x, y) && absPointUp();
    }
}
