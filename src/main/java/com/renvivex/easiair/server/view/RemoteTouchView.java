/*
 * Turns touch gestures on a transparent view into remote-control commands for one device address.
 * A GestureDetector classifies taps, double taps, long presses and scrolls, and each outcome calls
 * sendTouchInfo with a one-byte command id. sendTouchInfo scales the point to the view size and
 * posts it on the EventBus with the address, the port from setTouchPort and the milliseconds since
 * construction. The detector callbacks and onTouchEvent share the scrolling flag and the anchor
 * fields. On finger up or cancel, onTouchEvent closes the drag and resets that state for the next
 * gesture.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renvivex.core.bus.Event;
import com.renvivex.core.bus.EventBus;
import com.renvivex.easiair.server.handler.RemoteControlHandler;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class RemoteTouchView extends View {

    private static final String TAG = RemoteTouchView.class.getSimpleName();
    /**
     * Upper end of the scaled range; a point at the view's right or bottom edge maps to this
     * value.
     */
    private static final int MAX_COORDINATE = 65535;

    private String ipAddress;
    private int touchPort;
    /**
     * Set by the first onScroll of a gesture so the drag-start command goes out only once; cleared
     * on up or cancel.
     */
    private boolean scrolling;
    private GestureDetector gestureDetector;
    private float lastX;
    private float lastY;
    /**
     * Reference point for two-finger offsets; the pair (0, 0) means no anchor yet, which is how
     * onTouchEvent resets it.
     */
    private float anchorX;
    private float anchorY;
    private long startTime;
    /**
     * Previous two-finger scroll deltas, kept only to detect a change of direction on each axis.
     */
    private float lastDistanceX;
    private float lastDistanceY;
    /**
     * When false, onTouchEvent consumes every event without sending anything.
     */
    private boolean tuioEnabled = true;

    /**
     * 远程控制入口
     * @param context   context
     * @param ip        控制的设备地址
     */
    public RemoteTouchView(Context context, String ip) {
        super(context, null);
        Logger.d(TAG, "ip: " + ip);
        // Base for the timestamp sent with each command, so timestamps count milliseconds from
        // view creation.
        startTime = SystemClock.elapsedRealtime();
        ipAddress = ip;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(context.getResources().getColor(R.color.transparent));
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setTouchPort(int port) {
        Logger.d(TAG, "setTouchPort: " + port);
        touchPort = port;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even when disabled keeps this view consuming the touches.
        if (!tuioEnabled) {
            return true;
        }

        // Events the detector consumes return here, so the up/cancel branch below only runs for
        // events it did not consume.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    // drag end
                    sendTouchInfo((byte) 22, event.getX(), event.getY());
                }
                scrolling = false;
                anchorX = 0;
                anchorY = 0;
                break;

            default:
                break;
        }
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Logger.d(TAG, "onDoubleTap");
            sendTouchInfo((byte) 28, event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Logger.d(TAG, "onSingleTapConfirmed");
            sendTouchInfo((byte) 26, event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.d(TAG, "onScroll");
            if (!scrolling) {
                // drag start
                sendTouchInfo((byte) 21, e1.getX(), e1.getY());
                scrolling = true;
            }
            // With more than two pointers, nothing is sent for this step beyond the drag start.
            if (e2.getPointerCount() == 1) {
                // single finger dragging
                sendTouchInfo((byte) 25, e2.getX(), e2.getY());
            } else if (e2.getPointerCount() == 2) {
                onDoubleFingerScroll(e1, e2, distanceX, distanceY);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Logger.d(TAG, "onLongPress");
            sendTouchInfo((byte) 27, event.getX(), event.getY());
            super.onLongPress(event);
        }
    }

    // Coordinates are scaled to 0..65535 relative to the view size.
    private void sendTouchInfo(byte commandId, float x, float y) {
        // For example, x = 540 on a 1080-pixel-wide view gives 540 / 1080 * 65535 = 32767.5, and
        // the float is posted unrounded.
        float xPos = x / getWidth() * MAX_COORDINATE;
        float yPos = y / getHeight() * MAX_COORDINATE;
        Logger.d(TAG, "sendTouchInfo ip: " + ipAddress + " port: " + touchPort + " commandId: " + commandId +
                "x: " + xPos + " y: " + yPos);
        // The elapsed time is cast to int, so it carries milliseconds since the constructor ran.
        EventBus.getInstance().post(new Event(RemoteControlHandler.ACTION_SEND_MOTION_EVENT, ipAddress),
                commandId, touchPort, xPos, yPos, (int)(SystemClock.elapsedRealtime() - startTime));
    }

    public void setSendTUIOData(boolean tuio) {
        tuioEnabled = tuio;
    }

    /**
     * Sends the current position as an offset from an anchor, which can be negative and is then
     * scaled like any point; on each axis the anchor moves whenever the scroll direction on that
     * axis reverses.
     */
    public void onDoubleFingerScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Logger.d(TAG, "onDoubleFingerScroll distanceX: " + distanceX + " distanceY: " + distanceY);
        if (anchorX == 0 && anchorY == 0) {
            anchorX = e1.getX();
            anchorY = e1.getY();
        } else {
            // Opposite signs give a negative product: if the last deltaX was 5 and this one is -3,
            // then 5 * -3 = -15 < 0, so the anchor jumps to the previous x and the offset restarts
            // from the turning point.
            if (lastDistanceX * distanceX < 0) {
                anchorX = lastX;
            }

            if (lastDistanceY * distanceY < 0) {
                anchorY = lastY;
            }
        }
        // Stored after the anchor check so the next call compares against this step's values.
        lastDistanceX = distanceX;
        lastDistanceY = distanceY;
        lastX = e2.getX();
        lastY = e2.getY();
        // double finger dragging, sent as offset from the anchor
        sendTouchInfo((byte) 29, e2.getX() - anchorX, e2.getY() - anchorY);
    }
}
