/*
 * Centers one image in a relative layout. The drawable comes from the first attribute of the
 * CenterIconView styleable, and the enabled state is passed down to the image.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvivex.easiair.server.ViewStyles;

public class CenterIconView extends RelativeLayout {

    private ImageView icon;

    public CenterIconView(Context context) {
        this(context, null);
    }

    public CenterIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        icon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.addRule(CENTER_IN_PARENT);
        icon.setLayoutParams(iconParams);
        addView(icon);

        // Index 0 must be the drawable attribute in ViewStyles.styleable.CenterIconView. If the
        // attribute is absent, the drawable is null and the icon is left empty.
        TypedArray array = context.obtainStyledAttributes(attrs, ViewStyles.styleable.CenterIconView);

        Drawable iconDraw = array.getDrawable(0);
        icon.setImageDrawable(iconDraw);

        array.recycle();
    }

    /**
     * Forwarding the state lets a state-list drawable on the child show its disabled look.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        icon.setEnabled(enabled);
    }
}
