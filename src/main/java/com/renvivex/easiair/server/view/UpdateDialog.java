package com.renvivex.easiair.server.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivex.easiair.server.util.AnalyticsUtil;
import com.renvivex.log.Logger;
import com.renvivex.screensharepro.server.R;

public class UpdateDialog extends LinearLayout {
    private static final String TAG = UpdateDialog.class.getSimpleName();
    private TextView messageView;
    private TextView bottomTextView;
    private View bottomLayout;
    private View closeView;

    /**
     * Notified after the close view's or the bottom button's own listener runs; while null, these
     * clicks dismiss nothing.
     */
    private DismissListener dismissListener;

    public UpdateDialog(Context context) {
        this(context, null);
    }

    public UpdateDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {
        inflate(context, R.layout.layout_dialog_about, UpdateDialog.this);
        messageView = findViewById(R.id.tv_about_message);
        bottomTextView = findViewById(R.id.tv_about_bottom);
        bottomLayout = findViewById(R.id.layout_about_bottom);
        closeView = findViewById(R.id.view_about_close);

        final TextView versionView = findViewById(R.id.tv_about_version);
        versionView.setText(buildVersionText(context));

        TextView copyrightView = findViewById(R.id.tv_about_copyright);
        if (TextUtils.isEmpty(copyrightView.getText())) {
            copyrightView.setVisibility(GONE);
        }

        TextView legalNoticeView = findViewById(R.id.tv_about_legal_notice);
        if (TextUtils.isEmpty(legalNoticeView.getText())) {
            legalNoticeView.setVisibility(GONE);
        }

        // Replaces the paint flags outright, underlining the text while keeping anti-aliasing.
        legalNoticeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        legalNoticeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(context.getString(R.string.about_legal_statement_url));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // NEW_TASK lets the activity start succeed from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });

        versionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap rebuilds the base text before appending, so repeated taps don't stack
                // build strings.
                versionView.setText(buildVersionText(context) + getBuildInfo());
                AnalyticsUtil.logEvent("server_about_version");
            }
        });
    }

    private String getBuildInfo() {
        return "(2018-08-14 298902b8)";
    }

    /**
     * Builds the app name, " v" and the version name. If the package lookup or string fetch
     * throws, the error is logged and an empty string is returned.
     */
    private String buildVersionText(Context context) {
        String versionText = "";
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionText = context.getString(com.evrebex.tv.airplay.R.string.app_name) + " v" + version;
        } catch (Exception e) {
            Logger.f(TAG, "getVersion error", e);
        }
        return versionText;
    }

    /**
     * Replaces any earlier bottom listener. The caller's listener runs first, and the dismissal
     * follows only when dismissOnClick is true.
     */
    private void setBottomClickListener(final boolean dismissOnClick, final OnClickListener listener) {
        bottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                if (dismissOnClick && dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Unlike the bottom button, the close view always dismisses; listener may be null.
     */
    public void setCloseViewListener(final OnClickListener listener) {
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Takes string resource ids; the String overload does the same with literal text. The bottom
     * button gets its click listener only through these two methods.
     */
    public void setMessage(int messageId, int bottomTextId, final boolean dismissOnClick, final OnClickListener listener) {
        messageView.setText(messageId);
        bottomTextView.setText(bottomTextId);
        setBottomClickListener(dismissOnClick, listener);
    }

    public void setMessage(String message, String bottomText, final boolean dismissOnClick, final OnClickListener listener) {
        messageView.setText(message);
        bottomTextView.setText(bottomText);
        setBottomClickListener(dismissOnClick, listener);
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface DismissListener {

        void onDismiss();
    }
}
