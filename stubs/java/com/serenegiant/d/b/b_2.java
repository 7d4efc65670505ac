// Stand-in for libcommon's EGLBase.IContext (com.serenegiant.glutils, obfuscated as com.serenegiant.d.b.b_2): a shared EGL context.
package com.serenegiant.d.b;

import android.opengl.EGLContext;

public class b_2 {

    final EGLContext context;

    public b_2(EGLContext context) {
        this.context = context;
    }
}
