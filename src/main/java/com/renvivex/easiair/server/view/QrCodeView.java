/*
 * Shows a QR code image in a container whose back button sends a remove-fragment event and logs
 * it. The image is a bundled drawable loaded through Glide with a rounded-corner transformation,
 * and every touch on the container is consumed.
 */
package com.renvivex.easiair.server.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvivex.core.bus.Event;
import com.renvivex.easiair.server.handler.MainSession;
import com.renvivex.easiair.server.image.RoundedCornersTransformation;
import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.screensharepro.server.R;

public class QrCodeView extends BaseLinearView {

  private ImageView qrImageView;

  public QrCodeView(Context context) {
    this(context, null);
  }

  public QrCodeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    inflate(context, R.layout.qr_code, this);
    qrImageView = (ImageView) findViewById(R.id.img_qr_code);
    findViewById(R.id.icon_text_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendEvent(new Event(MainSession.ACTION_REMOVE_FRAGMENT));
        AnalyticsUtil.logEvent("server_qr_back");
      }
    });
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true claims each touch that reaches this container, so it does not pass on to
        // whatever lies behind it.
        return true;
      }
    });
    loadQrCode();
  }

  private void loadQrCode() {
    Glide.with(context)
        .load(Integer.valueOf(R.drawable.icon_qr_code))
        .transform(new RoundedCornersTransformation(context))
        .into(qrImageView);
  }
}
