/*
 * Shows an icon and a label inflated from layout_icon_text, filling both from the IconText
 * styleable attributes given in XML.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.server.ViewStyles;
import com.renvivex.screensharepro.server.R;

public class IconTextView extends LinearLayout {

    private TextView textView;
    private ImageView iconView;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.layout_icon_text, this);

        // The ids come from com.evrebex.tv.airplay.R, so layout_icon_text must declare exactly those
        // ids.
        textView = (TextView) findViewById(com.evrebex.tv.airplay.R.id.text);

        iconView = (ImageView) findViewById(com.evrebex.tv.airplay.R.id.icon);

        // The indexes follow the attribute order in ViewStyles.styleable.IconText: index 1 must be
        // the drawable and index 0 the text.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewStyles.styleable.IconText);

        Drawable drawable = typedArray.getDrawable(1);
        iconView.setImageDrawable(drawable);

        CharSequence cs = typedArray.getText(0);
        textView.setText(cs);

        // Recycling returns the array for reuse, so no reads may follow it.
        typedArray.recycle();
    }
}
