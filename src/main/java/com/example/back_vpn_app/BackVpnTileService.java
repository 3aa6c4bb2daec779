/*
 * Quick Settings tile that shows and toggles the VPN engine through QsCtl. While the tile is
 * listening, a connectivity callback for VPN networks schedules a refresh 300 ms after any VPN
 * network appears or is lost. The refresh reads engine and link state into the tile's state and
 * subtitle. Clicks are debounced for 1.2 s and deferred until unlock when the device is locked.
 * They then stop the engine, open the app or call QsCtl.startLast. The busyUntil and offUntil
 * timestamps use elapsedRealtime and are shared by the click path and refresh, which both run on
 * the main-looper handler.
 */
package com.example.back_vpn_app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class BackVpnTileService extends TileService {
    private final Handler handler =
            new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Clicks before this elapsedRealtime value are ignored, so several taps within 1.2 s trigger
     * one action.
     */
    private long busyUntil = 0L;
    /**
     * After a stop, refresh shows the engine as off until this time, whatever QsCtl.isOn returns.
     */
    private long offUntil = 0L;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public void onStartListening() {
        super.onStartListening();
        refresh();
        try {
            // This guard stops repeated onStartListening calls from registering a second callback.
            if (networkCallback == null) {
                final ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Default requests include NOT_VPN, which would exclude every VPN network, so it
                // is removed here to match only the VPN transport.
                final NetworkRequest req = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build();
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network n) {
                        // Network callbacks do not arrive on the main thread; posting the tick
                        // moves the refresh onto the main-looper handler.
                        handler.postDelayed(tick, 300L);
                    }

                    @Override
                    public void onLost(Network n) {
                        handler.postDelayed(tick, 300L);
                    }
                };
                cm.registerNetworkCallback(req, networkCallback);
            }
        } catch (Throwable t) {
            // Clearing the field after a failed registration lets the next onStartListening try
            // again.
            networkCallback = null;
        }
    }

    @Override
    public void onStopListening() {
        dropCallback();
        super.onStopListening();
    }

    @Override
    public void onDestroy() {
        dropCallback();
        super.onDestroy();
    }

    private void dropCallback() {
        try {
            if (networkCallback != null) {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {}
        networkCallback = null;
        // This also drops the delayed ticks scheduled by act, so nothing updates the tile after
        // listening stops.
        handler.removeCallbacksAndMessages(null);
    }

    private void refresh() {
        try {
            boolean engine = QsCtl.isOn(this);
            // Example: a stop at t=10000 sets offUntil=15000, so a refresh at t=12000 shows off
            // even if isOn is true, and vpnUp is then never called.
            if (engine && SystemClock.elapsedRealtime() < offUntil) engine = false;
            final boolean link = engine && QsCtl.vpnUp(this);
            show(engine, link);
        } catch (Throwable ignored) {}
    }

    private void show(boolean on, boolean link) {
        try {
            final Tile tile = getQsTile();
            // getQsTile returns null when the tile is not bound; the update is then skipped.
            if (tile == null) return;
            tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setLabel("Back VPN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 2 = connected, 1 = on without link, 0 = off
                final int mode = link ? 2
                        : on ? 1 : 0;
                tile.setSubtitle(QsCtl.label(this, mode));
            }
            tile.updateTile();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onClick() {
        super.onClick();
        final long now = SystemClock.elapsedRealtime();
        // Example: a click at t=1000 sets busyUntil=2200. A second click at t=1500 returns at
        // once, and one at t=2300 proceeds.
        if (now < busyUntil) return;
        busyUntil = now + 1200L;
        try {
            // The busy window is used up even when the action waits for unlock.
            if (isLocked()) {
                unlockAndRun(new Runnable() {
                    @Override
                    public void run() {
                        act();
                    }
                });
                return;
            }
            act();
        } catch (Throwable ignored) {}
    }

    private void act() {
        try {
            if (QsCtl.engineStarted(this)) {
                QsCtl.notifyTile("QS_STOP");
                QsCtl.stop(this);
                // The refresh at 5300 ms comes just after the 5000 ms offUntil window ends, so the
                // tile then shows the real state.
                offUntil = SystemClock.elapsedRealtime() + 5000L;
                show(false, false);
                handler.postDelayed(tick, 5300L);
                return;
            }
            // On API 30 and later, if a VPN is up while the engine is not started, the app is
            // opened instead of starting anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && QsCtl.vpnUp(this)) {
                openApp();
                return;
            }
            // A zero return counts as success, and refreshes at 2.5 s and 8 s pick up the link
            // once it comes up; any other value opens the app.
            if (QsCtl.startLast(this) == 0) {
                offUntil = 0L;
                QsCtl.notifyTile("QS_START");
                show(true, false);
                handler.postDelayed(tick, 2500L);
                handler.postDelayed(tick, 8000L);
            } else {
                openApp();
            }
        } catch (Throwable ignored) {}
    }

    private void openApp() {
        try {
            final Intent i = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
            if (i == null) return;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 this uses the PendingIntent overload of startActivityAndCollapse, and
            // the Intent overload below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE;
                startActivityAndCollapse(
                        PendingIntent.getActivity(this, 0, i, flags));
            } else {
                startActivityAndCollapse(i);
            }
        } catch (Throwable ignored) {}
    }
}
