/*
 * Plays its frame animation only while attached: the drawable is started on attach and stopped on
 * detach. The drawable must be an AnimationDrawable before the view is attached, because both
 * callbacks cast it without a check. The log tag differs from the class name.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.renvivex.log.Logger;

/**
 * 帧动画View，附着到窗口时播放动画，从窗口分离时停止播放
 */
public class FrameAnimationView extends android.widget.ImageView {

    public FrameAnimationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.d("AcceptLoadingView", "onAttachedToWindow");
        AnimationDrawable drawable = (AnimationDrawable) getDrawable();
        drawable.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d("AcceptLoadingView", "onDetachedFromWindow");
        AnimationDrawable drawable = (AnimationDrawable) getDrawable();
        drawable.stop();
    }
}
