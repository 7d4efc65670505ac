/*
 * Drives the activation panel in a bare activity and checks what its status line and result line
 * report. At the start the status line shows the usage-limit text. An empty submit shows the code
 * hint. A well-formed code ends in a network error, because the rule keeps the register server out
 * of reach. A malformed code brings the hint back and leaves the usage line unchanged.
 */
package com.renvivex.easiair.server.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.renvivex.activatelib.core.UnreachableServers;
import com.renvivex.easiair.server.SenderClient;
import com.renvivex.screensharepro.server.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** The Activation panel in the app (MainSession behind it), with the register server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class ActivationViewTest {

    /**
     * Keeps the register server out of reach for each test, so a well-formed code can only end in
     * the network error checked below.
     */
    @Rule
    public final UnreachableServers servers = new UnreachableServers();

    @Test
    public void thePanelSaysWhatBecameOfTheCode() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ActivationView panel = new ActivationView(activity);
        activity.setContentView(panel);
        TextView status = panel.findViewById(R.id.tv_activation_hit);
        TextView result = panel.findViewById(R.id.tv_activation_result_hit);
        EditText input = panel.findViewById(R.id.et_activation_input);
        // Before any input, the status line holds the usage-limit text formatted with 10.
        assertEquals(app.getString(R.string.activation_unactivated_usage_limit, "10"), status.getText().toString());

        // An empty field is answered before performClick returns, since the hint is asserted with
        // no wait.
        panel.findViewById(R.id.tv_activate).performClick();
        assertEquals(app.getString(R.string.activation_input_activation_code_hint), result.getText().toString());

        // a well-formed code: the app and version code from the second character, 20 characters
        String code = "A" + app.getString(R.string.register_app_code) + app.getString(R.string.register_version_code);
        // The code is padded with sevens and cut to 21 characters, so its length stays fixed. For
        // example, "A" plus a 3-character app code and a 2-character version code gives 6
        // characters, then "-", then 14 sevens.
        input.setText((code + "-77777777777777777777").substring(0, 21));
        panel.findViewById(R.id.tv_activate).performClick();
        waitFor(() -> app.getString(R.string.network_error).equals(result.getText().toString()));

        input.setText("ABCD-1234");
        panel.findViewById(R.id.tv_activate).performClick();
        // A malformed code is answered with the hint again, and the status line must stay as it
        // was.
        waitFor(() -> app.getString(R.string.activation_input_activation_code_hint).equals(result.getText().toString()));
        assertEquals(app.getString(R.string.activation_unactivated_usage_limit, "10"), status.getText().toString());
    }

    /**
     * The network outcome arrives after the click returns, so these checks wait through
     * SenderClient.waitFor instead of asserting at once.
     */
    private void waitFor(BooleanSupplier condition) {
        SenderClient.waitFor(condition, 10000, 50, 0, null);
    }
}
