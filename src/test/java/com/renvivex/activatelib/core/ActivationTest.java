/*
 * Robolectric tests of RegisterManager with a rule that counts the requests sent to servers that
 * never answer. Each test calls init and stores a fixed MAC address before getting the manager. It
 * then checks how codes and the daily status check change the stored auth value and trial days.
 */
package com.renvivex.activatelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvivex.activatelib.model.ActivateResult;
import com.renvivex.activatelib.util.ActivateConstants;
import com.renvivex.activatelib.util.PreferenceUtil;
import com.renvivex.screensharepro.server.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RegisterManager as the app sets it up (WirelessApplication.initActivation), with the servers out of reach. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivationTest {

    /**
     * The rule's request count shows whether a call got past local checks and tried the network.
     */
    @Rule
    public final UnreachableServers servers = new UnreachableServers();
    private RegisterManager manager;

    @Before
    public void setUp() {
        RegisterManager.init(RuntimeEnvironment.getApplication(), false);
        PreferenceUtil.put(ActivateConstants.MAC_ADDRESS_KEY, "00:11:22:33:44:55");
        manager = RegisterManager.getInstance();
    }

    /** A code of 20 characters with the app and version code from the second one. */
    static String wellFormedCode(Application app) {
        // Builds "A" followed by the app code and the version code from resources, pads with 7s
        // and cuts to 20 characters; e.g. app code "12" and version code "3" give "A123" followed
        // by sixteen 7s.
        String code = "A" + app.getString(R.string.register_app_code) + app.getString(R.string.register_version_code);
        return (code + "77777777777777777777").substring(0, 20);
    }

    @Test
    public void codesEndRefusedOrInANetworkErrorAndTheStateStaysNotActivated() {
        // A fresh manager reports auth "yy", which the test name treats as not activated.
        assertEquals("yy", manager.getRegisterInfo().getAuth());

        // A short code is refused with code 38 before any request is made, so the count stays at
        // 0.
        assertEquals(38, manager.doRegister("ABCD1234").getCode());
        assertEquals(0, servers.requests());

        ActivateResult result = manager.doRegister(wellFormedCode(RuntimeEnvironment.getApplication()));
        // A well-formed code does reach the servers, and with no answer the result code is 0 while
        // the auth stays "yy".
        assertEquals(0, result.getCode());
        assertTrue(servers.requests() > 0);
        assertEquals("yy", manager.getRegisterInfo().getAuth());
    }

    @Test
    public void theDailyCheckAsksOnceADayAndCountsTheTrialDown() {
        // Stamping the last check 24 hours ago makes the next check count as a new day.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // Stores auth "04" with the full trial length, encoded the way the manager reads it back.
        PreferenceUtil.put(manager.getStoreValue(), manager.encodeStoreValue("04", manager.trialDays));
        PreferenceUtil.put(ActivateConstants.ACTIVATION_OPTION_PREF, yesterday);

        manager.checkRegisterStatus();
        int asked = servers.requests();
        assertTrue(asked > 0);
        assertEquals(manager.trialDays - 1, manager.getRegisterInfo().getDays());
        manager.checkRegisterStatus();
        // A second check on the same day sends nothing new and leaves the days unchanged.
        assertEquals(asked, servers.requests());
        assertEquals(manager.trialDays - 1, manager.getRegisterInfo().getDays());

        // the last trial day is over on the next day
        PreferenceUtil.put(manager.getStoreValue(), manager.encodeStoreValue("04", 0));
        // The check is restamped so it runs again, this time with zero days left, which turns the
        // auth into "00".
        PreferenceUtil.put(ActivateConstants.ACTIVATION_OPTION_PREF, yesterday);
        manager.checkRegisterStatus();
        assertEquals("00", manager.getRegisterInfo().getAuth());
    }
}
