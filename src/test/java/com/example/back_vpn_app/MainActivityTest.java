/*
 * Opens MainActivity through AppHost before each test and drives its method channel as the Dart
 * side would. Each test checks the reply and what the call leaves behind: saved profiles and tile
 * labels, started or stopped services and activities, the engine log and byte counts, and the
 * events sent on the status channel.
 */
package com.example.back_vpn_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Parses to one remote, vpn.example.net on port 1194 over UDP, and is shared with the tile and
     * QsCtl tests.
     */
    static final String CONFIG = "client\ndev tun\nremote vpn.example.net 1194 udp\n";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost().open();
    }

    @Test
    public void initializeAnswersTrue() {
        assertEquals(true, host.call("initialize").value);
    }

    @Test
    public void connectStartsEngineForTheParsedProfile() {
        // Listening first means the CONNECTING event raised when the engine starts gets recorded.
        host.listen();
        assertEquals(true, host.call("connect", "config", CONFIG, "name", "Work").value);
        // connect only requests a start; the engine handles it once startEngine delivers the
        // newest start intent.
        final Intent started = host.startEngine();
        assertEquals(host.savedUuid(), started.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        assertEquals("Work", ProfileManager.get(host.app, host.savedUuid()).mName);
        assertEquals("CONNECTING", host.events.get(host.events.size() - 1).get("state"));
        assertTrue(((String) host.call("engineLog").value).contains("Connecting to vpn.example.net:1194"));
    }

    @Test
    public void connectReportsEachError() {
        // Without a config, the call fails before any parsing.
        final AppHost.Reply noConfig = host.call("connect", "name", "Work");
        assertEquals("NO_CONFIG", noConfig.error);
        // This config parses but has no remote, so the profile check rejects it and its message is
        // passed on.
        final AppHost.Reply noRemote = host.call("connect", "config", "client\ndev tun\n");
        assertEquals("PROFILE_ERROR", noRemote.error);
        assertEquals("No remote server defined", noRemote.message);
        // The <ca> block never closes, so ConfigParser throws its missing closing tag error, which
        // is reported as CONNECT_ERROR.
        final AppHost.Reply unclosed = host.call("connect", "config", CONFIG + "<ca>\nMIIB\n");
        assertEquals("CONNECT_ERROR", unclosed.error);
        assertTrue(unclosed.message.contains("</ca>"));
        // None of the failed calls saved a tile profile UUID.
        assertNull(host.savedUuid());
    }

    @Test
    public void connectWaitsForConsent() {
        // A non-null prepare intent means Android still wants the user's VPN consent, so connect
        // has to start it and wait.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        final AppHost.Reply refused = host.call("connect", "config", CONFIG);
        // The reply stays open until the consent activity returns a result.
        assertFalse(refused.answered);
        final Intent consent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.net.vpn.CONSENT", consent.getAction());
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(false, refused.value);

        final AppHost.Reply given = host.call("connect", "config", CONFIG);
        // The second connect starts an equal consent request, so the first intent still matches
        // it.
        shadowOf(host.activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(true, given.value);
        assertTrue(host.startEngine().hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
    }

    @Test
    public void disconnectStopsTheBoundEngine() {
        // connect binds to the engine, so disconnect stops it over that binding.
        host.call("connect", "config", CONFIG);
        host.startEngine();
        assertEquals(true, host.call("disconnect").value);
        assertTrue(shadowOf(host.engine.get()).isStoppedBySelf());
    }

    @Test
    public void disconnectWithoutBindingStopsThroughAFreshBind() {
        // No connect came first, so the activity holds no binding yet. The stop still reaches the
        // engine because AppHost has its binder ready for bindService.
        assertEquals(true, host.call("disconnect").value);
        assertTrue(shadowOf(host.engine.get()).isStoppedBySelf());
    }

    @Test
    public void isConnectedFollowsOwnVpnNetwork() {
        assertEquals(false, host.call("isConnected").value);
        // The network is a VPN owned by this app's uid, and both isConnected and vpnPrepared
        // answer true once it is up.
        host.vpnNetworkUp();
        assertEquals(true, host.call("isConnected").value);
    }

    @Test
    public void vpnPreparedTellsWhetherOwnVpnIsUp() {
        assertEquals(false, host.call("vpnPrepared").value);
        host.vpnNetworkUp();
        assertEquals(true, host.call("vpnPrepared").value);
    }

    @Test
    public void getByteCountGivesTheLastDiff() {
        // Before anything listens or counts, there is no figure to give.
        assertNull(host.call("getByteCount").value);
        host.listen();
        VpnStatus.updateByteCount(1000, 400);
        // Totals go from 1000/400 to 1600/900. The last difference is therefore 1600-1000=600 in
        // and 900-400=500 out, sent as strings.
        VpnStatus.updateByteCount(1600, 900);
        final Map<?, ?> count = (Map<?, ?>) host.call("getByteCount").value;
        assertEquals("600", count.get("byteIn"));
        assertEquals("500", count.get("byteOut"));
    }

    @Test
    public void engineLogKeeps40AndGivesTheNewest14() {
        host.listen();
        for (int i = 0; i < 45; i++) VpnStatus.logInfo("line " + i);
        final String[] lines = ((String) host.call("engineLog").value).split("\n");
        assertEquals(14, lines.length);
        assertTrue(lines[0].endsWith(" line 31"));
        assertTrue(lines[13].endsWith(" line 44"));
        assertEquals(40, host.activity.engineLog.size());
        assertTrue(host.activity.engineLog.peekFirst().endsWith(" line 5"));
    }

    @Test
    public void engineLogFlattensCutsAndDropsEmptyLines() {
        host.listen();
        // A line break inside an entry becomes a space, an entry of only whitespace is dropped,
        // and 111 characters are cut to 110.
        VpnStatus.logInfo("first\nsecond");
        VpnStatus.logInfo(" \n ");
        VpnStatus.logInfo("x".repeat(111));
        final String[] lines = ((String) host.call("engineLog").value).split("\n");
        assertTrue(lines[lines.length - 2].endsWith(" first second"));
        // The first eight characters of each line come before the text; what follows here is a
        // space and the 110 kept characters.
        assertEquals(" " + "x".repeat(110), lines[lines.length - 1].substring(8));
    }

    @Test
    public void androidIdComesFromSettings() {
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", host.call("androidId").value);
    }

    @Test
    public void installerComesFromPackageManager() {
        shadowOf(host.app.getPackageManager())
                .setInstallSourceInfo(host.app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", host.call("installer").value);
    }

    @Test
    public void shareStartOpensTheCompanionWithDefaults() {
        // Only user and socks are given, so pass comes back empty and http as 8080.
        assertEquals(true, host.call("shareStart", "user", "bob", "socks", 1081).value);
        final Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("com.backk.vpn.share.CtlActivity", intent.getComponent().getClassName());
        assertEquals("bob", intent.getStringExtra("user"));
        assertEquals("", intent.getStringExtra("pass"));
        assertEquals(1081, intent.getIntExtra("socks", 0));
        assertEquals(8080, intent.getIntExtra("http", 0));
    }

    @Test
    public void shareStopStopsTheCompanionProxy() {
        assertEquals(true, host.call("shareStop").value);
        // shareStop stops the companion app's proxy service by its component name.
        assertEquals("com.backk.vpn.share.ProxyService",
                shadowOf(host.activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shareInstalledAsksThePackageManager() {
        assertEquals(false, host.call("shareInstalled").value);
        final PackageInfo companion = new PackageInfo();
        companion.packageName = "com.backk.vpn.share";
        // Installing a package under the companion's name flips the answer.
        shadowOf(host.app.getPackageManager()).installPackage(companion);
        assertEquals(true, host.call("shareInstalled").value);
    }

    @Test
    public void qsPrepareSavesLabelsAndTheTileProfile() {
        final AppHost.Reply reply = host.call("qsPrepare", "config", CONFIG, "username", "bob",
                "password", "pw", "name", "Tile", "l_on", "On", "l_ing", "Going", "l_off", "Off");
        assertEquals(true, reply.value);
        // Label index 1 reads the text sent as l_ing.
        assertEquals("Going", QsCtl.label(host.app, 1));
        assertEquals("bob", ProfileManager.get(host.app, host.savedUuid()).mUsername);
        assertEquals("pw", ProfileManager.get(host.app, host.savedUuid()).mPassword);
        // This config already has an auth-user-pass directive, and the saved password still reads
        // pw afterwards.
        host.call("qsPrepare", "config", CONFIG + "auth-user-pass\n", "username", "bob", "password", "pw");
        assertEquals("pw", ProfileManager.get(host.app, host.savedUuid()).mPassword);
    }

    @Test
    public void qsClearForgetsTheTileProfile() {
        host.call("qsPrepare", "config", CONFIG);
        assertEquals(true, host.call("qsClear").value);
        // startLast answers 1, the code it gives when no profile is saved.
        assertEquals(1, QsCtl.startLast(host.app));
    }

    @Test
    public void batteryInfoSetsAFlagForEachRestriction() {
        // With no restriction set, no flag is set and the answer is 0.
        assertEquals(0, host.call("batteryInfo").value);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        final PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        shadowOf(power).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        // Background restriction, power save mode and the battery-optimization setting changed
        // together give 7.
        assertEquals(7, host.call("batteryInfo").value);
    }

    @Test
    public void openBatterySettingsOpensTheAppDetails() {
        assertEquals(true, host.call("openBatterySettings").value);
        final Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is package: followed by this app's package name.
        assertEquals("package:com.example.back_vpn_app", intent.getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method name gets the not-implemented reply rather than an error.
        assertTrue(host.call("reboot").notImplemented);
    }

    @Test
    public void statusEventsReachDartOnlyWhileListening() {
        host.listen();
        // Three event shapes follow: a state change with its level name, a byte count under a
        // fixed state marker, and a tile notice with the state alone.
        VpnStatus.updateStateString("CONNECTED", "ok", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(Map.of("state", "CONNECTED", "message", "ok", "level", "LEVEL_CONNECTED"),
                host.events.get(host.events.size() - 1));
        VpnStatus.updateByteCount(10, 20);
        assertEquals(Map.of("state", "__BYTECOUNT__", "byteIn", "10", "byteOut", "20"),
                host.events.get(host.events.size() - 1));
        QsCtl.notifyTile("QS_START");
        assertEquals(Map.of("state", "QS_START"), host.events.get(host.events.size() - 1));
        // After cancel nothing reaches the list, so the QS_STOP notice leaves the count unchanged.
        host.messenger().cancel(AppHost.STATUS, null);
        final int seen = host.events.size();
        QsCtl.notifyTile("QS_STOP");
        assertEquals(seen, host.events.size());
    }
}
