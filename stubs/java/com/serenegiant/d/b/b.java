// Stand-in for libcommon's EGLBase (obfuscated as com.serenegiant.d.b.b): an EGL14 display and context with a 1x1 pbuffer.
package com.serenegiant.d.b;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class b {

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface pbuffer;

    public b(b_2 shared) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // None of the EGL results are checked in this stub, so a failed eglInitialize,
        // eglChooseConfig or create call leaves the failing handle in place and construction still
        // succeeds, unlike libcommon's EGLBase, which throws a RuntimeException.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
        config = configs[0];
        EGLContext sharedContext = shared != null && shared.context != null ? shared.context : EGL14.EGL_NO_CONTEXT;
        context = EGL14.eglCreateContext(display, config, sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        pbuffer = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        makeDefault();
    }

    /** createFromSurface: a window surface on the given Surface / SurfaceTexture. */
    public c a(Object surface) {
        EGLSurface windowSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                new int[]{EGL14.EGL_NONE}, 0);
        c result = new c(this, windowSurface);
        result.a();
        return result;
    }

    /** getContext */
    public b_2 b() {
        return new b_2(context);
    }

    void makeCurrent(EGLSurface surface) {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void makeDefault() {
        makeCurrent(pbuffer);
    }

    /** release */
    public void c() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, pbuffer);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
