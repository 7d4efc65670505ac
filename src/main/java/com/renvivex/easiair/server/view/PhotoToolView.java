/*
 * Hosts the photo toolbar of rotate, enlarge, reduce and close buttons inflated from photo_tool.
 * It gives all four one shared click listener and enables or disables the three option buttons
 * together.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvivex.screensharepro.server.R;

public class PhotoToolView extends LinearLayout {

    private ImageView rotateButton;
    private ImageView enlargeButton;
    private ImageView reduceButton;
    private ImageView closeButton;

    public PhotoToolView(Context context) {
        this(context, null);
    }

    public PhotoToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.photo_tool, this);
        rotateButton = (ImageView) findViewById(R.id.rotate_imageView);
        enlargeButton = (ImageView) findViewById(R.id.enlarge_imageView);
        reduceButton = (ImageView) findViewById(R.id.reduce_imageView);
        closeButton = (ImageView) findViewById(R.id.close_imageView);

        // Rotate starts hidden; setButtonClickListener and setOptionViewsEnable still act on it.
        rotateButton.setVisibility(GONE);

        // Returning false does not consume touches, so the view's own onTouchEvent still handles
        // them.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * The listener must tell the buttons apart by view id.
     */
    public void setButtonClickListener(OnClickListener listener) {
        rotateButton.setOnClickListener(listener);
        enlargeButton.setOnClickListener(listener);
        reduceButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
    }

    /**
     * Close is left out, so it stays usable while the option buttons are disabled.
     */
    public void setOptionViewsEnable(boolean enable) {
        rotateButton.setEnabled(enable);
        enlargeButton.setEnabled(enable);
        reduceButton.setEnabled(enable);
    }
}
