/*
 * Draws an icon with a small round count badge over its top-right corner. setBubble updates the
 * count and hides the badge when the count is below the threshold set by setMinShowBubble.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivex.easiair.server.util.SystemUtil;
import com.renvivex.screensharepro.server.R;

/**
 * 带消息数量气泡的图标View
 */
public class BubbleView extends FrameLayout {

    private ImageView icon;
    private TextView countText;
    private int minShowCount = 1;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        icon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        // The 3dp margin around the centered icon leaves room for the 15dp badge, which is placed
        // top-right and overlaps the icon's corner.
        int margin = SystemUtil.dpToPx(3);
        iconParams.setMargins(margin, margin, margin, margin);
        icon.setLayoutParams(iconParams);
        addView(icon);

        countText = new TextView(context);
        countText.setTextColor(Color.WHITE);
        // The dimension is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
        // second time.
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.size_6));
        countText.setBackgroundResource(R.drawable.circle_purple);
        int bubbleSize = SystemUtil.dpToPx(15);
        LayoutParams count = new LayoutParams(bubbleSize, bubbleSize);
        count.gravity = Gravity.TOP | Gravity.RIGHT;
        countText.setLayoutParams(count);
        countText.setGravity(Gravity.CENTER);
        addView(countText);

        // The badge stays hidden until setBubble is called.
        countText.setVisibility(GONE);
    }

    /**
     * Takes effect only at the next setBubble call; the current visibility is not recomputed.
     */
    public void setMinShowBubble(int count) {
        minShowCount = count;
    }

    /**
     * The text is updated even when the badge is hidden. With the default threshold of 1, a count
     * of 0 hides the badge and a count of 3 shows it.
     */
    public void setBubble(int count) {
        countText.setText(String.valueOf(count));
        if (count < minShowCount) {
            countText.setVisibility(GONE);
        } else {
            countText.setVisibility(VISIBLE);
        }
    }

    public void setImageResource(@DrawableRes int id) {
        icon.setImageResource(id);
    }
}
