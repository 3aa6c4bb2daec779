/*
 * Drives the quick-settings tile service directly. The tests check its label and state, which come
 * from the engine's service listing and the VPN network. They also check what a click does in each
 * case: start the tile's saved profile, open the app, or stop the engine. The main looper is
 * advanced by hand to cross the tile's time windows.
 */
package com.example.back_vpn_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackVpnTileServiceTest {
    private AppHost host;
    private BackVpnTileService tile;

    @Before
    public void setUp() {
        // AppHost comes first so the engine's binder is registered for bindService before the tile
        // can bind.
        host = new AppHost();
        tile = Robolectric.buildService(BackVpnTileService.class).create().get();
        tile.onStartListening();
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due in that span.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the tile built the PendingIntent that opens the app. */
    private boolean appOpened() {
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_NO_CREATE makes getActivity return null instead of creating one, so a non-null
        // result means an equal PendingIntent was already built by the tile.
        return PendingIntent.getActivity(host.app, 0, launch,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    @Test
    public void showsTheEngineState() {
        assertEquals("Back VPN", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Disconnected", tile.getQsTile().getSubtitle());
        host.engineRunning(true);
        host.vpnNetworkUp();
        // The tile reads the service listing and the network only when it refreshes, hence the
        // second onStartListening.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Connected", tile.getQsTile().getSubtitle());
    }

    @Test
    public void clickAfterUnlockStartsTheLastPreparedProfile() {
        assertTrue(QsCtl.prepare(host.app, MainActivityTest.CONFIG, "Tile"));
        // The click is made with the device locked, and one start request is still expected.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        assertEquals(1, host.engineStarts().size());
        assertEquals(host.savedUuid(), host.startEngine().getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Connecting...", tile.getQsTile().getSubtitle());
    }

    @Test
    public void clickOpensTheAppWhenNothingCanStart() {
        tile.onClick();
        assertEquals(0, host.engineStarts().size());
        assertTrue(appOpened());
    }

    @Test
    public void clickOpensTheAppWhileAnotherVpnOfThisAppIsUp() {
        assertTrue(QsCtl.prepare(host.app, MainActivityTest.CONFIG, "Tile"));
        // The app's own VPN network is up while the engine is not listed as running, and the click
        // then opens the app instead of starting.
        host.vpnNetworkUp();
        tile.onClick();
        assertEquals(0, host.engineStarts().size());
        assertTrue(appOpened());
    }

    @Test
    public void clicksWithin1200MsCountOnce() {
        assertTrue(QsCtl.prepare(host.app, MainActivityTest.CONFIG, "Tile"));
        tile.onClick();
        // The second click lands 1100 ms after the first, inside the 1200 ms window, so it is
        // ignored. The third lands at 1300 ms, outside the window, and makes a second start.
        later(1100);
        tile.onClick();
        assertEquals(1, host.engineStarts().size());
        later(200);
        tile.onClick();
        assertEquals(2, host.engineStarts().size());
    }

    @Test
    public void clickStopsARunningEngineAndShowsOffFor5Seconds() {
        host.engineRunning(true);
        tile.onClick();
        AppHost.idle();
        assertTrue(shadowOf(host.engine.get()).isStoppedBySelf());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // At 4900 ms the tile stays off even though a refresh sees the engine still listed. At
        // 5300 ms, past 5000, it shows active again without another onStartListening call.
        later(4900);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        later(400);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
