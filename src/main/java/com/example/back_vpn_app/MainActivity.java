/*
 * Bridges a Flutter UI to an embedded OpenVPN engine: a method-channel handler answers commands
 * from Dart (connect, disconnect, status queries, sharing and quick-settings helpers), while an
 * event channel streams connection state, byte counts and QsCtl state back. Connecting stores the
 * config, name and reply object in pending fields, asks the system for VPN consent if needed, and
 * then doStartVpn parses the config into a profile and launches OpenVPNService, so
 * onActivityResult and doStartVpn share that pending state. Two separate bindings are kept: the
 * OpenVPN service, used for stopping, and the status service, bound once Dart starts listening,
 * whose callbacks feed eventSink, lastLevel and the bounded engineLog. onDestroy detaches the
 * QsCtl listener and the status binding.
 */
package com.example.back_vpn_app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.IServiceStatus;
import de.blinkt.openvpn.core.IStatusCallbacks;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.TrafficHistory;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.cg;
import unnamed.gv;
import unnamed.hv;
import unnamed.iv;
import unnamed.jv;
import unnamed.q00;
import unnamed.qe;
import unnamed.sm0;
import unnamed.ty0;
import unnamed.wm0;
import unnamed.xb1;
import unnamed.xm0;
import unnamed.y00;

public final class MainActivity extends q00 {
    private final String METHOD_CHANNEL = "com.backvpn/openvpn";
    private final String EVENT_CHANNEL = "com.backvpn/openvpn_status";
    /**
     * Request code for the VPN consent activity; onActivityResult passes other codes to super and
     * otherwise ignores them.
     */
    private final int VPN_REQUEST_CODE = 7001;

    /**
     * Non-null only between the event channel's onListen and onCancel; every sender checks it for
     * null, so events produced while Dart is not listening are dropped rather than queued.
     */
    @Nullable gv eventSink;
    /**
     * Holds a connect request across the consent activity: set by "connect", then consumed and
     * cleared by doStartVpn or by the refusal branch of onActivityResult. A second connect
     * arriving before consent returns replaces all three fields after the first caller is
     * answered false.
     */
    @Nullable private wm0 pendingResult;
    @Nullable private String pendingConfig;
    @Nullable private String pendingName;

    /**
     * Set by bindOvpnService's connection callback and cleared by doDisconnect or a service
     * disconnect; isConnected treats non-null as "bound".
     */
    @Nullable private IOpenVPNServiceInternal ovpnService;
    @Nullable private ServiceConnection serviceConnection;
    /**
     * statusServiceConnection doubles as the guard that makes bindStatusService bind only once
     * until unbindStatusService resets it.
     */
    @Nullable private IServiceStatus statusService;
    @Nullable private ServiceConnection statusServiceConnection;
    @Nullable private IStatusCallbacks.Stub statusCallback;

    /**
     * Kept so onDestroy can hand the very same listener instance to QsCtl.clearListener.
     */
    @Nullable private QsCtl.Listener qsListener;

    /**
     * Cap on engineLog; newLogItem evicts the oldest lines once the deque grows past it.
     */
    private static final int ENGINE_LOG_MAX = 40;

    // последние 40 строк лога движка OpenVPN (Dart читает их через "engineLog")
    final ArrayDeque<String> engineLog = new ArrayDeque<>();

    @Override
    public void configureFlutterEngine(@NonNull y00 flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Every call on METHOD_CHANNEL is routed to handleMethodCall.
        new xm0(flutterEngine.c.o, METHOD_CHANNEL)
                .b(this::handleMethodCall);

        new jv(flutterEngine.c.o, EVENT_CHANNEL)
                .a(new iv() {
                    // The sink is stored before binding, so callbacks arriving right after the
                    // status service connects already have somewhere to go; no status events or
                    // byte counts flow until Dart subscribes.
                    @Override public void onListen(Object arguments, gv events) {
                        eventSink = events;
                        bindStatusService();
                    }
                    @Override public void onCancel(Object arguments) {
                        // Only the sink is dropped; the status binding and its callback stay
                        // registered until onDestroy.
                        eventSink = null;
                    }
                });

        // состояние из QsCtl пересылается в Dart как событие "state"
        qsListener = state -> runOnUiThread(() -> {
            // Delivery is posted to the UI thread and any exception is swallowed, so a failing
            // sink never propagates back into QsCtl.
            try {
                Map<String, Object> event = new HashMap<>();
                event.put("state", state);
                if (eventSink != null) ((hv) eventSink).c(event);
            } catch (Exception ignored) {}
        });
        QsCtl.setListener(qsListener);
    }

    private void handleMethodCall(sm0 call, wm0 result) {
        // Dispatches on call.a; each branch replies exactly once and returns, except "connect",
        // whose reply may be deferred until onActivityResult.
        switch (call.a) {
            case "getByteCount": {
                try {
                    // Copied to a local so a concurrent onServiceDisconnected nulling the field
                    // cannot break the check-then-use below.
                    IServiceStatus status = statusService;
                    TrafficHistory.LastDiff diff = null;
                    if (status != null) {
                        TrafficHistory history = status.getTrafficHistory();
                        if (history != null) diff = history.getLastDiff(null);
                    }
                    // Null is the reply whether the status service is unbound, has no history, or
                    // has no diff yet; Dart cannot tell these apart.
                    if (diff == null) {
                        result.c(null);
                        return;
                    }
                    // геттеры LastDiff вызываются через рефлексию
                    long byteIn = (Long) diff.getClass().getMethod("getIn").invoke(diff);
                    long byteOut = (Long) diff.getClass().getMethod("getOut").invoke(diff);
                    Map<String, String> map = new HashMap<>();
                    map.put("byteIn", String.valueOf(byteIn));
                    map.put("byteOut", String.valueOf(byteOut));
                    result.c(map);
                } catch (Exception e) {
                    result.c(null);
                }
                return;
            }
            case "shareStart": {
                try {
                    // Targets an activity in another package by explicit class name; if that
                    // package is absent, startActivity throws and the reply is false. A non-String
                    // or non-Integer argument also throws a ClassCastException here and gives
                    // false.
                    Intent intent = new Intent().setClassName("com.backk.vpn.share", "com.backk.vpn.share.CtlActivity");
                    String user = (String) call.a("user");
                    // Defaults when Dart omits an argument: user "back", pass empty, socks port
                    // 1080, http port 8080.
                    intent.putExtra("user", user == null ? "back" : user);
                    String pass = (String) call.a("pass");
                    intent.putExtra("pass", pass == null ? "" : pass);
                    Integer socks = (Integer) call.a("socks");
                    intent.putExtra("socks", socks != null ? socks.intValue() : 1080);
                    Integer http = (Integer) call.a("http");
                    intent.putExtra("http", http != null ? http.intValue() : 8080);
                    // NEW_TASK is needed because the target activity belongs to another app's
                    // task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    // True only means startActivity did not throw, not that the other app accepted
                    // the request.
                    result.c(true);
                } catch (Exception e) {
                    result.c(false);
                }
                return;
            }
            case "shareStop": {
                try {
                    // stopService on a service that is not running simply returns false and the
                    // reply stays true; only a thrown exception gives false.
                    stopService(new Intent()
                            .setClassName("com.backk.vpn.share", "com.backk.vpn.share.ProxyService"));
                    result.c(true);
                } catch (Exception e) {
                    result.c(false);
                }
                return;
            }
            case "vpnPrepared":
                // Replies with ownVpnUp(), i.e. whether this app's VPN appears to be up, not
                // whether VpnService consent was granted.
                result.c(ownVpnUp());
                return;
            case "installer": {
                try {
                    PackageManager packageManager = getPackageManager();
                    // API 30+ asks getInstallSourceInfo, older releases use
                    // getInstallerPackageName; the reply is null when no installer is recorded or
                    // the lookup throws.
                    result.c(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? packageManager.getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                            : packageManager.getInstallerPackageName(getPackageName()));
                } catch (Exception e) {
                    result.c(null);
                }
                return;
            }
            case "disconnect":
                // Always replies true, since doDisconnect swallows every failure.
                doDisconnect();
                result.c(true);
                return;
            case "qsClear":
                QsCtl.clearLast(getApplicationContext());
                result.c(true);
                return;
            case "isConnected": {
                boolean bound = ovpnService != null;
                boolean running = ownServiceRunning();
                // No state seen yet counts as acceptable, so a freshly recreated activity is not
                // judged disconnected by level alone.
                boolean levelOk = lastLevel == null || lastLevel == ConnectionStatus.LEVEL_CONNECTED;
                // сведения о VPN-сети (API 30+) важнее косвенных признаков
                Boolean active = ownVpnActive();
                // On API 30+ a definite answer from ownVpnActive wins even if bound and running;
                // below that, e.g. bound, running and lastLevel LEVEL_CONNECTING gives false.
                boolean connected = active != null ? active : (bound && running && levelOk);
                // Rebinds when the tunnel is up but this activity holds no binding, so a later
                // disconnect can use the bound interface directly.
                if (connected && ovpnService == null) bindOvpnService();
                result.c(connected);
                return;
            }
            case "engineLog": {
                try {
                    String log;
                    // Built under the engineLog monitor so newLogItem cannot change the deque
                    // while it is being read; lines are joined with newlines.
                    synchronized (engineLog) {
                        log = cg.r0(cg.w0(14, cg.z0(engineLog)), "\n", null, null, null, 62);
                    }
                    result.c(log);
                } catch (Exception e) {
                    // Any failure yields an empty string rather than null.
                    result.c("");
                }
                return;
            }
            case "openBatterySettings":
                result.c(QsCtl.openAppSettings(getApplicationContext()));
                return;
            case "initialize":
                // Nothing to set up; the reply only confirms the channel is live.
                result.c(true);
                return;
            case "connect": {
                String config = (String) call.a("config");
                String name = (String) call.a("name");
                if (name == null) name = "Back VPN";
                // A missing config is rejected before any pending field is touched, so an earlier
                // pending request is left intact.
                if (config == null) {
                    result.b("NO_CONFIG", "config missing", null);
                    return;
                }
                pendingConfig = config;
                pendingName = name;
                if (pendingResult != null) pendingResult.c(false);
                pendingResult = result;
                // prepare returns an intent only when consent is still needed; null means consent
                // already exists and the VPN starts immediately, replying synchronously.
                Intent intent = VpnService.prepare(getApplicationContext());
                if (intent != null) {
                    startActivityForResult(intent, VPN_REQUEST_CODE);
                    return;
                }
                doStartVpn();
                return;
            }
            case "androidId": {
                try {
                    result.c(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                } catch (Exception e) {
                    result.c(null);
                }
                return;
            }
            case "getLastCrashLog": {
                try {
                    // The crash file is handed over at most once: it is deleted after a successful
                    // read, so the next call replies null.
                    File file = new File(getFilesDir(), "last_crash.txt");
                    if (!file.exists()) {
                        result.c(null);
                        return;
                    }
                    String text;
                    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), qe.a)) {
                        text = ty0.N(reader);
                    }
                    // If reading throws, control skips this delete, the file stays and the reply
                    // is null.
                    file.delete();
                    result.c(text);
                } catch (Exception e) {
                    result.c(null);
                }
                return;
            }
            case "qsPrepare": {
                String config = (String) call.a("config");
                String username = (String) call.a("username");
                String password = (String) call.a("password");
                String name = (String) call.a("name");
                String labelOn = (String) call.a("l_on");
                String labelConnecting = (String) call.a("l_ing");
                String labelOff = (String) call.a("l_off");
                // Labels are saved even when config is null, in which case the reply is false and
                // nothing is prepared.
                QsCtl.saveLabels(getApplicationContext(), labelOn, labelConnecting, labelOff);
                result.c(config != null
                        ? QsCtl.prepare(getApplicationContext(), QsCtl.buildCfg(config, username, password), name)
                        : false);
                return;
            }
            case "shareInstalled": {
                boolean installed = true;
                try {
                    // getPackageInfo throws when the package is not installed, which is what flips
                    // installed to false.
                    getPackageManager().getPackageInfo("com.backk.vpn.share", 0);
                } catch (Exception e) {
                    installed = false;
                }
                result.c(installed);
                return;
            }
            case "batteryInfo":
                result.c(QsCtl.battery(getApplicationContext()));
                return;
            default:
                // Any call name not matched above goes to result.a().
                result.a();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != VPN_REQUEST_CODE) return;

        // On consent doStartVpn consumes the pending fields; on refusal the caller gets false and
        // the pending state is cleared here.
        if (resultCode == Activity.RESULT_OK) {
            doStartVpn();
        } else {
            if (pendingResult != null) pendingResult.c(false);
            pendingResult = null;
            pendingConfig = null;
            pendingName = null;
        }
    }

    @Override
    public void onDestroy() {
        QsCtl.clearListener(qsListener);
        qsListener = null;
        // Unregisters the status callback and releases both bindings before the activity is torn
        // down.
        unbindStatusService();
        if (serviceConnection != null) {
            try { unbindService(serviceConnection); } catch (Exception ignored) {}
        }
        serviceConnection = null;
        ovpnService = null;
        super.onDestroy();
    }

    private void bindOvpnService() {
        // The connection object is set before binding completes, so this guard holds while
        // ovpnService may still be briefly null.
        if (serviceConnection != null) return;
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ovpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                ovpnService = null;
            }
        };
        // BIND_AUTO_CREATE lets the binding create OpenVPNService if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindStatusService() {
        // Binds at most once; unbindStatusService clears this field to allow a fresh bind.
        if (statusServiceConnection != null) return;
        Intent intent = new Intent(this, OpenVPNStatusService.class);
        statusServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    statusService = IServiceStatus.Stub.asInterface(service);

                    statusCallback = new IStatusCallbacks.Stub() {

                        @Override
                        public void connectedVPN(String uuid) {}

                        @Override
                        public void newLogItem(LogItem logItem) {
                            // лог движка идёт только в engineLog, в eventSink не отправляется
                            try {
                                if (logItem == null) return;
                                // Lines are stamped with the time they arrive here, not with the
                                // engine's own timestamp.
                                String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                                String line = logItem.getString(getApplicationContext());
                                if (line == null) line = "";
                                // Newlines are flattened to spaces so each log item stays one line
                                // in the newline-joined engineLog reply; items that end up empty
                                // are dropped.
                                line = xb1.x0(line.replace('\n', ' ')).toString();
                                if (line.isEmpty()) return;
                                // Long lines are cut, e.g. a 150-character line keeps only its
                                // first 110 characters.
                                if (line.length() > 110) line = line.substring(0, 110);
                                synchronized (engineLog) {
                                    // With 40 lines already stored, adding the 41st makes the loop
                                    // remove the oldest, keeping the newest 40.
                                    engineLog.addLast(ts + " " + line);
                                    while (engineLog.size() > ENGINE_LOG_MAX) engineLog.removeFirst();
                                }
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void updateByteCount(long inBytes, long outBytes) {
                            // The "__BYTECOUNT__" state marks this event as traffic counters
                            // rather than a connection state; the counts travel as strings.
                            runOnUiThread(() -> {
                                Map<String, String> event = new HashMap<>();
                                event.put("state", "__BYTECOUNT__");
                                event.put("byteIn", String.valueOf(inBytes));
                                event.put("byteOut", String.valueOf(outBytes));
                                if (eventSink != null) ((hv) eventSink).c(event);
                            });
                        }

                        @Override
                        public void updateStateString(String state, String message, int resid, ConnectionStatus level, Intent intent) {
                            // Written before posting to the UI thread, so isConnected sees the new
                            // level even if the posted event has not run yet.
                            lastLevel = level;
                            runOnUiThread(() -> sendStateString(state, message, level));
                        }

                        @Override
                        public void notifyProfileVersionChanged(String uuid, int version) {}
                    };

                    // The returned descriptor is not read here, so it is closed at once to avoid
                    // leaking it.
                    ParcelFileDescriptor fd = statusService.registerStatusCallback(statusCallback);
                    if (fd != null) {
                        try { fd.close(); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is cleared; the connection object remains, so
                // bindStatusService will not bind again until unbindStatusService runs.
                statusService = null;
            }
        };
        bindService(intent, statusServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // sendStateString: пушит в Dart строку состояния + уровень.
    private void sendStateString(String state, String message, ConnectionStatus level) {
        // message and level may be null; level is sent as its enum name, e.g. "LEVEL_CONNECTED".
        Map<String, Object> event = new HashMap<>();
        event.put("state", state);
        event.put("message", message);
        event.put("level", (level != null) ? level.name() : null);
        if (eventSink != null) ((hv) eventSink).c(event);
    }

    /**
     * One-shot binding used when no persistent binding exists: it sends stopVPN and then unbinds
     * itself. Because of BIND_AUTO_CREATE it can create the service if it is not running, and the
     * stop then goes to that new instance.
     */
    private void stopViaFreshBind() {
        try {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        // Отдельное подключение: подключаемся к тому же сервису и просто шлём stopVPN.
                        IOpenVPNServiceInternal st =
                                IOpenVPNServiceInternal.Stub.asInterface(service);
                        if (st != null) st.stopVPN(false);
                    } catch (Exception ignored) {}
                    try {
                        // this refers to the anonymous connection, so only this one-shot binding
                        // is released.
                        unbindService(this);
                    } catch (Exception ignored) {}
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {}
            }, BIND_AUTO_CREATE);
        } catch (Exception ignored) {}
    }

    private void doDisconnect() {
        // The fresh bind is asynchronous and runs only when unbound; in that case the direct stop
        // below is skipped.
        if (ovpnService == null) stopViaFreshBind();
        try {
            if (ovpnService != null) ovpnService.stopVPN(false);
        } catch (Exception ignored) {}
        // Unbinding and clearing both fields lets a later bindOvpnService bind anew.
        if (serviceConnection != null) {
            try { unbindService(serviceConnection); } catch (Exception ignored) {}
        }
        serviceConnection = null;
        ovpnService = null;
    }

    private void doStartVpn() {
        String cfg = pendingConfig;
        String name = (pendingName != null) ? pendingName : "Back VPN";

        try {
            // cfg can be null when consent returns after the pending fields were already cleared.
            if (cfg == null) {
                if (pendingResult != null) pendingResult.b("NO_CONFIG", "config missing", null);
                return;
            }

            ConfigParser parser = new ConfigParser();
            parser.parseConfig(new StringReader(cfg));
            VpnProfile profile = parser.convertProfile();
            profile.mName = name;

            int err = profile.checkProfile(getApplicationContext());
            // checkProfile returns a string resource id; anything other than no_error_found is an
            // error whose text is sent to Dart.
            if (err != de.blinkt.openvpn.R.string.no_error_found) {
                if (pendingResult != null)
                    pendingResult.b("PROFILE_ERROR", getString(err), null);
                return;
            }

            // The profile is registered and its UUID passed to QsCtl.saveLast before the launch.
            ProfileManager.setTemporaryProfile(getApplicationContext(), profile);
            QsCtl.saveLast(getApplicationContext(), profile.getUUIDString());
            VPNLaunchHelper.startOpenVpn(profile, getApplicationContext(), "flutter_bridge", true);

            // Binds after launching so a later disconnect can call stopVPN on the bound interface.
            bindOvpnService();

            // True means the launch was requested, not that the tunnel is up; progress arrives
            // later as state events.
            if (pendingResult != null) pendingResult.c(true);
        } catch (Exception e) {
            if (pendingResult != null)
                pendingResult.b("CONNECT_ERROR", e.getMessage(), null);
        } finally {
            // Runs on every path, including the early returns, so each pending request is answered
            // at most once.
            pendingResult = null;
            pendingConfig = null;
            pendingName = null;
        }
    }

    /**
     * Last level reported by the status callback; null until the first state update.
     */
    @Nullable ConnectionStatus lastLevel;

    /**
     * Scans running services for one in this package whose class name xb1.d0 matches against
     * "VPNService". A null list or any exception counts as running, so the result leans toward
     * true.
     */
    private boolean ownServiceRunning() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo si : services)
                    if (getPackageName().equals(si.service.getPackageName())
                            && xb1.d0(si.service.getClassName(), true, "VPNService"))
                        return true;
                return false;
            }
        } catch (Exception ignored) {}
        return true;
    }

    @Nullable
    private Boolean ownVpnActive() {
        // Null means "unknown" here, letting ownVpnUp and isConnected fall back to their other
        // signals.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            int myUid = android.os.Process.myUid();
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                // Only a VPN network owned by this app's uid counts; another app's VPN is ignored.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && nc.getOwnerUid() == myUid) return true;
            }
            return false;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Prefers the network-level answer; when it is unknown, whether the service is running
     * decides.
     */
    private boolean ownVpnUp() {
        Boolean active = ownVpnActive();
        if (active != null) return active;
        return ownServiceRunning();
    }

    private void unbindStatusService() {
        try {
            // The callback is unregistered before unbinding so the service drops its reference to
            // it.
            if (statusService != null && statusCallback != null)
                statusService.unregisterStatusCallback(statusCallback);
        } catch (Exception ignored) {}
        if (statusServiceConnection != null) {
            try { unbindService(statusServiceConnection); } catch (Exception ignored) {}
        }
        // Resetting all three lets a later onListen bind the status service again.
        statusServiceConnection = null;
        statusService = null;
        statusCallback = null;
    }

}
