package com.example.back_vpn_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Messenger;
import unnamed.wm0;

/**
 * Plays Android's part as the system would (VPN consent given, the engine's services created and
 * their binders handed to bindService, the running-service list and the VPN network), and the
 * Dart side's part through the Flutter stand-in's messenger.
 */
final class AppHost {
    static final String METHODS = "com.backvpn/openvpn";
    static final String STATUS = "com.backvpn/openvpn_status";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<OpenVPNService> engine = Robolectric.buildService(OpenVPNService.class).create();
    final List<Map<?, ?>> events = new ArrayList<>();
    MainActivity activity;

    /** The reply that the Dart side receives for one method call. */
    static final class Reply implements wm0 {
        Object value;
        String error;
        String message;
        boolean notImplemented;
        boolean answered;

        @Override public void c(Object result) { value = result; answered = true; }
        @Override public void b(String code, String msg, Object details) { error = code; message = msg; answered = true; }
        @Override public void a() { notImplemented = true; answered = true; }
    }

    AppHost() {
        ShadowVpnService.setPrepareResult(null);
        final Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, OpenVPNService.class), engine.get().onBind(bind));
        final OpenVPNStatusService status = Robolectric.buildService(OpenVPNStatusService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, OpenVPNStatusService.class),
                new ComponentName(app, OpenVPNStatusService.class), status.onBind(null));
    }

    AppHost open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    Messenger messenger() {
        return activity.getFlutterEngine().c.o;
    }

    @SuppressWarnings("unchecked")
    AppHost listen() {
        messenger().listen(STATUS, null, event -> events.add((Map<?, ?>) event));
        idle();
        return this;
    }

    /** Sends a method call with its arguments given as key, value, key, value ... */
    Reply call(String method, Object... arguments) {
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < arguments.length; i += 2) map.put((String) arguments[i], arguments[i + 1]);
        final Reply reply = new Reply();
        messenger().send(METHODS, method, map, reply);
        idle();
        return reply;
    }

    /** The UUID of the profile saved for the tile. */
    String savedUuid() {
        return app.getSharedPreferences("backvpn_qs", Context.MODE_PRIVATE).getString("uuid", null);
    }

    /** The requests so far to start the engine for a profile, oldest first. */
    List<Intent> engineStarts() {
        final List<Intent> starts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) starts.add(intent);
        }
        return starts;
    }

    /** Delivers the newest start request for a profile, as Android would, to the engine service. */
    Intent startEngine() {
        final List<Intent> starts = engineStarts();
        final Intent started = starts.get(starts.size() - 1);
        engine.withIntent(started).startCommand(0, 1);
        idle();
        return started;
    }

    /** Lists the engine as a started service of this app, or lists none. */
    void engineRunning(boolean running) {
        final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, OpenVPNService.class);
            info.started = true;
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** Brings up a VPN network owned by this app, as the tunnel would. */
    void vpnNetworkUp() {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network network = ShadowNetwork.newInstance(77);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        caps.setOwnerUid(Process.myUid());
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
