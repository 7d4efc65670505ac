/*
 * Pairs one protocol Message with an integer request state and turns the pair into a display
 * label: an icon drawn over the first character, followed by localized text picked by command
 * type. buildLabel chooses wording and icon from the state: state 2 gives the in-use text and
 * icon, state 1 on command type 5 the waiting text, and anything else the request text with the
 * request icon.
 */
package com.renvivex.easiair.server.device;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.renvivex.easiair.protocol.Message;

public class RequestEntry {
    private Message message;
    private int state;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * message must be set before this is called, since every branch reads its command type.
     */
    public SpannableString buildLabel(Context context) {
        SpannableString label;
        Drawable requestIcon;
        if (state == 2) {
            label = buildUsingText(context);
            requestIcon = usingIcon(context);
        } else if (state == 1 && message.getCommandType() == 5) {
            label = buildWaitingText(context);
            requestIcon = requestIcon(context);
        } else {
            label = buildRequestText(context);
            requestIcon = requestIcon(context);
        }
        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to the
        // intrinsic size here; without this the icon would be drawn with empty bounds.
        requestIcon.setBounds(0, 0, requestIcon.getIntrinsicWidth(), requestIcon
                .getIntrinsicHeight());
        // 在文本前插入图标.
        ImageSpan imageSpan = new ImageSpan(requestIcon, DynamicDrawableSpan.ALIGN_BASELINE);
        // The span covers character 0, one of the leading spaces each text builder adds, so the
        // icon replaces that space and the remaining spaces separate it from the text; the padding
        // also guarantees the text is long enough for the range 0 to 1.
        label.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    private SpannableString buildUsingText(Context context) {
        StringBuilder text = new StringBuilder();
        // The in-use text starts with three spaces, one more than the request and waiting texts,
        // leaving a wider gap after the icon.
        text.append("   ");
        // Command types 4, 9, 8, 7, 3 and 11 each have their own in-use string; any other type
        // falls back to content_screening.
        switch (message.getCommandType()) {
            case 4:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_mirroring));
                break;

            case 9:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_photoing));
                break;

            case 8:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_mediaing));
                break;

            case 7:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_cameraing));
                break;

            case 3:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_controling));
                break;

            case 11:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_filing));
                break;

            default:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.content_screening));
                break;
        }
        return new SpannableString(text);
    }

    private Drawable usingIcon(Context context) {
        return context.getDrawable(com.renvivex.screensharepro.server.R.drawable.icon_module_using);
    }

    private SpannableString buildRequestText(Context context) {
        StringBuilder text = new StringBuilder();
        text.append("  ");
        // Same command types as the in-use text; unlisted types fall back to
        // request_mirroring_to_server, and the default needs no break because it is the last case.
        switch (message.getCommandType()) {
            case 4:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_mirroring_to_client));
                break;

            case 9:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_photo));
                break;

            case 8:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_media));
                break;

            case 7:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_camera));
                break;

            case 3:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_control));
                break;

            case 11:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_file));
                break;

            default:
                text.append(context.getResources().getString(com.renvivex.screensharepro.server.R
                        .string.request_mirroring_to_server));
        }
        return new SpannableString(text);
    }

    private SpannableString buildWaitingText(Context context) {
        StringBuilder text = new StringBuilder();
        text.append("  ");
        // buildLabel only calls this for command type 5; any other type would leave just the two
        // spaces, which still gives the icon span a character to cover.
        switch (message.getCommandType()) {
            case 5:
                text.append(context.getString(com.renvivex.screensharepro.server.R.string
                        .request_screen_waiting));
                break;

            default:

        }
        return new SpannableString(text);
    }

    private Drawable requestIcon(Context context) {
        return context.getDrawable(com.renvivex.screensharepro.server.R.drawable.icon_request_module);
    }
}
