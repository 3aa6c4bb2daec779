/*
 * Checks QsCtl's static helpers on their own, without an activity. The tests cover how it
 * completes a config, which tile label text it picks, and the result codes when it starts the
 * saved profile.
 */
package com.example.back_vpn_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class QsCtlTest {
    @Test
    public void buildCfgAddsWhatIsMissingOnce() {
        final String built = QsCtl.buildCfg("client", " bob ", "x");
        // The username is trimmed, a final newline is added, then tun-mtu, mssfix and an inline
        // auth block are appended.
        assertEquals("client\ntun-mtu 1400\nmssfix 1360\n<auth-user-pass>\nbob\nx\n</auth-user-pass>\n", built);
        // Run again on its own output, it adds nothing.
        assertEquals(built, QsCtl.buildCfg(built, "bob", "x"));
        // A blank username gives no auth block, and an existing final newline is not doubled.
        assertEquals("client\ntun-mtu 1400\nmssfix 1360\n", QsCtl.buildCfg("client\n", " ", "x"));
    }

    @Test
    public void labelPrefersTheSavedTextThenTheDeviceLanguage() {
        final Context app = RuntimeEnvironment.getApplication();
        final Locale before = Locale.getDefault();
        try {
            assertEquals("Disconnected", QsCtl.label(app, 0));
            // Switching the default locale picks the translated built-in label, and labels saved
            // later win over it.
            Locale.setDefault(new Locale("tr"));
            assertEquals("Bağlandı", QsCtl.label(app, 2));
            Locale.setDefault(new Locale("ru"));
            assertEquals("Подключение...", QsCtl.label(app, 1));
            QsCtl.saveLabels(app, "On", "Going", "Off");
            assertEquals("Off", QsCtl.label(app, 0));
        } finally {
            // Restores the JVM default locale so later tests keep their language.
            Locale.setDefault(before);
        }
    }

    @Test
    public void startLastTellsWhyItCannotStart() {
        final Context app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        // The codes are 1 with no saved profile, 2 when Android still wants VPN consent, and 0
        // once the start goes ahead. A start that goes ahead also records a session start time
        // above zero.
        assertEquals(1, QsCtl.startLast(app));
        assertTrue(QsCtl.prepare(app, MainActivityTest.CONFIG, "Tile"));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertEquals(2, QsCtl.startLast(app));
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, QsCtl.startLast(app));
        assertTrue(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getLong("flutter.ovpn_sess_start", 0) > 0);
    }
}
