/*
 * Shows one request entry as a row with a label plus accept, reject, termination and loading
 * views, switching among them by the entry's state. bind stores the IP and the entry on each of
 * the three buttons as view tags. The single ItemClickListener can then read the row's data and
 * tell which button was pressed from the View it receives. Until bind has run, those tags are
 * empty.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.server.device.RequestEntry;
import com.renvivex.screensharepro.server.R;

public class DeviceModuleView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = DeviceModuleView.class.getSimpleName();

    private ItemClickListener itemClickListener;

    private TextView contentView;

    private ImageView acceptButton;

    private ImageView rejectButton;

    private ImageView terminationButton;

    private ImageView acceptLoadingView;

    /**
     * Kept so bind can pass it to the entry's buildLabel.
     */
    private Context context;

    public DeviceModuleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    /**
     * This overloads View.setOnClickListener by parameter type. It sets no listener on the row
     * itself; only the three buttons report clicks.
     */
    public void setOnClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void initViews(Context context) {
        inflate(context, R.layout.layout_device_module, this);
        contentView = (TextView) findViewById(R.id.module_content);
        acceptButton = (ImageView) findViewById(R.id.device_accept_button);
        acceptButton.setOnClickListener(this);
        rejectButton = (ImageView) findViewById(R.id.device_reject_button);
        rejectButton.setOnClickListener(this);
        terminationButton = (ImageView) findViewById(R.id.device_termination_button);
        terminationButton.setOnClickListener(this);
        // The loading view gets no click listener. Its drawable must be an AnimationDrawable
        // because bind casts it.
        acceptLoadingView = (ImageView) findViewById(R.id.device_accept_loading_imageView);
    }

    public void bind(String ip, RequestEntry entry) {
        // All three buttons use the same tag ids, so the listener reads ip and entry the same way
        // whichever button was pressed.
        acceptButton.setTag(R.id.tag_ip, ip);
        rejectButton.setTag(R.id.tag_ip, ip);
        terminationButton.setTag(R.id.tag_ip, ip);
        acceptButton.setTag(R.id.tag_device_message_info, entry);
        rejectButton.setTag(R.id.tag_device_message_info, entry);
        terminationButton.setTag(R.id.tag_device_message_info, entry);

        contentView.setText(entry.buildLabel(context));
        contentView.setVisibility(VISIBLE);
        // State 0 shows accept and reject, and state 1 shows the running loading animation. Any
        // other value stops the animation and shows only the termination button.
        if (entry.getState() == 0) {
            acceptButton.setVisibility(VISIBLE);
            rejectButton.setVisibility(VISIBLE);
            terminationButton.setVisibility(GONE);
            acceptLoadingView.setVisibility(GONE);
        } else if (entry.getState() == 1) {
            acceptButton.setVisibility(GONE);
            rejectButton.setVisibility(GONE);
            terminationButton.setVisibility(GONE);
            acceptLoadingView.setVisibility(VISIBLE);
            AnimationDrawable loading = (AnimationDrawable) acceptLoadingView.getDrawable();
            loading.start();
        } else {
            acceptButton.setVisibility(GONE);
            rejectButton.setVisibility(GONE);
            AnimationDrawable drawable = (AnimationDrawable) acceptLoadingView.getDrawable();
            drawable.stop();
            acceptLoadingView.setVisibility(GONE);
            terminationButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v);
        }
    }

    interface ItemClickListener {
        /**
         * 点击对象消息
         *
         * @param view 点击触发的View
         */
        void onItemClick(View view);
    }
}
