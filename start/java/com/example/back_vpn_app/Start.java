/*
 * Runs the app once under Robolectric with a real .ovpn file and prints every status event. It
 * calls the main methods in order, delivering the engine start after connect, and prints each
 * reply or its error code and message. Last it shows what a freshly built tile displays.
 */
package com.example.back_vpn_app;

import static org.robolectric.Shadows.shadowOf;

import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the app in its host: Robolectric plays Android, AppHost hands the engine's services to
 * bindService, and the Dart side's calls go through the Flutter stand-in's messenger.
 * Run with: mvn -q -Pstart test -Dconfig=FILE.ovpn
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // The config path comes from the config system property, or start/sample.ovpn when that is
        // unset.
        final String config = Files.readString(Path.of(System.getProperty("config", "start/sample.ovpn")));
        final AppHost host = new AppHost().open();
        // Listening before the calls lets the connect and disconnect events print as they arrive.
        host.messenger().listen(AppHost.STATUS, null, event -> System.out.println("event " + event));
        AppHost.idle();
        print(host, "initialize");
        print(host, "qsPrepare", "config", config, "name", "Back VPN", "l_on", "On", "l_ing", "Connecting", "l_off", "Off");
        print(host, "connect", "config", config, "name", "Back VPN");
        // connect only requests the start; this hands it to the engine so the later calls see it
        // after the start is handled.
        host.startEngine();
        print(host, "isConnected");
        print(host, "engineLog");
        print(host, "disconnect");

        // The tile is built after disconnect, so it shows the state that stop left.
        final BackVpnTileService tile = Robolectric.buildService(BackVpnTileService.class).create().get();
        tile.onStartListening();
        final Tile shown = tile.getQsTile();
        System.out.println("tile " + shown.getLabel() + " / " + shown.getSubtitle()
                + (shown.getState() == Tile.STATE_ACTIVE ? " (active)" : " (inactive)"));
    }

    private static void print(AppHost host, String method, Object... arguments) {
        final AppHost.Reply reply = host.call(method, arguments);
        // A reply with an error code prints the code and message, otherwise the returned value.
        System.out.println(method + " -> " + (reply.error != null ? reply.error + ": " + reply.message : reply.value));
    }
}
