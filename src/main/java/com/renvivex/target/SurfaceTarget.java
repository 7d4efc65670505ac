/*
 * One output of the drawer: a Surface plus a rotation, an enabled flag and an optional frame
 * callback, which the drawer reads on every pass. setSurface releases the surface held before, so
 * the target owns its current surface until removeTarget releases it.
 */
package com.renvivex.target;

import android.view.Surface;

import com.renvivex.encoder.SurfaceDrawer;

public class SurfaceTarget {

    private Surface surface;
    private int rotation;
    private boolean enabled;
    private SurfaceDrawer.FrameCallback callback;

    public SurfaceDrawer.FrameCallback getCallback() {
        return callback;
    }

    public void setCallback(SurfaceDrawer.FrameCallback callback) {
        this.callback = callback;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = surface;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
