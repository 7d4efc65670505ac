// Stand-in for the vendor input-injection link (com.evrebex.rmi): a virtual keyboard / mouse / absolute pointer as Linux input events.
package com.evrebex.rmi;

/**
 * Every action is a group of events closed by EV_SYN. Absolute points are clamped to the
 * (width, height) given to the constructor.
 */
public class HidEvents {

    public static final int EV_SYN = 0;
    public static final int EV_KEY = 1;
    public static final int EV_REL = 2;
    public static final int EV_ABS = 3;
    public static final int REL_X = 0;
    public static final int REL_Y = 1;
    public static final int REL_WHEEL = 8;
    public static final int ABS_X = 0;
    public static final int ABS_Y = 1;
    public static final int BTN_LEFT = 0x110;

    private final ISender sender;
    private final int maxX;
    private final int maxY;

    public HidEvents(ISender sender, int maxX, int maxY) {
        this.sender = sender;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean open() {
        return sender.open();
    }

    public void close() {
        sender.close();
    }

    public boolean keyDown(int code) {
        return sender.write(EV_KEY, code, 1) && sync();
    }

    public boolean keyUp(int code) {
        return sender.write(EV_KEY, code, 0) && sync();
    }

    /** A long press adds an autorepeat event (value 2) before the release. */
    public boolean keyPress(int code, boolean longPress, boolean withUp) {
        boolean ok = keyDown(code);
        if (ok && longPress) {
            ok = sender.write(EV_KEY, code, 2) && sync();
        }
        if (ok && withUp) {
            ok = keyUp(code);
        }
        return ok;
    }

    public boolean relPointSet(int dx, int dy) {
        return sender.write(EV_REL, REL_X, dx) && sender.write(EV_REL, REL_Y, dy) && sync();
    }

    public boolean relWheelForward() {
        return sender.write(EV_REL, REL_WHEEL, 1) && sync();
    }

    public boolean relWheelBackward() {
        return sender.write(EV_REL, REL_WHEEL, -1) && sync();
    }

    public boolean absPointPress(int x, int y) {
        return absPointDown(x, y) && absPointUp();
    }

    public boolean absPointDown(int x, int y) {
        return position(x, y) && sender.write(EV_KEY, BTN_LEFT, 1) && sync();
    }

    public boolean absPointMove(int x, int y) {
        return position(x, y) && sync();
    }

    public boolean absPointUp() {
        return sender.write(EV_KEY, BTN_LEFT, 0) && sync();
    }

    private boolean position(int x, int y) {
        return sender.write(EV_ABS, ABS_X, Math.max(0, Math.min(x, maxX)))
                && sender.write(EV_ABS, ABS_Y, Math.max(0, Math.min(y, maxY)));
    }

    private boolean sync() {
        return sender.write(EV_SYN, 0, 0);
    }
}
