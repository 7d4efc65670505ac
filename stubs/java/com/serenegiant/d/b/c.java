// Stand-in for libcommon's EGLBase.IEglSurface (obfuscated as com.serenegiant.d.b.c): one EGL window surface.
package com.serenegiant.d.b;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class c {

    private final b egl;
    private EGLSurface surface;

    c(b egl, EGLSurface surface) {
        this.egl = egl;
        this.surface = surface;
    }

    /** makeCurrent */
    public void a() {
        egl.makeCurrent(surface);
    }

    /** swap */
    public void b() {
        EGL14.eglSwapBuffers(egl.display, surface);
    }

    /** release */
    public void d() {
        egl.makeDefault();
        if (surface != null) {
            EGL14.eglDestroySurface(egl.display, surface);
            surface = null;
        }
    }
}
