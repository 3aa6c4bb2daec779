/*
 * Backs the quick settings tile with static calls into the OpenVPN engine. prepare parses .ovpn
 * text into a temporary profile and stores its UUID in a private preferences file. startLast reads
 * that UUID back to launch the engine, and stop binds to the engine service to end it. isOn, vpnUp
 * and engineStarted report whether the engine or this app's VPN network is up, and label turns a
 * 0/1/2 state into tile text. startLast and stop also write session keys into the Flutter
 * preferences file, and prepare must have succeeded before startLast has anything to start.
 */
package com.example.back_vpn_app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.StringReader;
import java.util.Locale;

/** Hızlı ayar sekmesinin kullandığı yerel motor durum API'si. */
public final class QsCtl {
    /** notifyTile ile bildirilen sekme durumunu alır. */
    public interface Listener { void onTile(String state); }
    /**
     * Only one listener is held at a time, so a later setListener replaces the earlier one.
     */
    private static volatile Listener listener;
    public static void setListener(Listener l) { listener = l; }
    /**
     * Clears only when the caller still owns the slot, so an older listener cannot remove a newer
     * one that replaced it.
     */
    public static void clearListener(Listener l) { if (l != null && listener == l) listener = null; }
    public static void notifyTile(String state) {
        // The volatile field is read once into a local, so a concurrent clear cannot null it
        // between the check and the call; exceptions from the listener are swallowed.
        Listener l = listener; if (l == null) return;
        try { l.onTile(state); } catch (Throwable ignored) {}
    }

    /**
     * Private file for the last profile UUID and the three tile labels, kept apart from the
     * Flutter preferences file.
     */
    private static final String PREFS = "backvpn_qs";
    private static final String K_UUID = "uuid";
    private static final String K_L_ON = "l_on";
    private static final String K_L_ING = "l_ing";
    private static final String K_L_OFF = "l_off";

    private QsCtl() {}

    /**
     * Always goes through the application context, so every caller reads and writes the same file
     * whatever Context it passes.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Son hazırlanan profilin UUID'sini sakla. */
    public static void saveLast(Context ctx, String uuid) {
        try {
            // Null or empty UUIDs are ignored, so the previously saved UUID stays in place.
            if (uuid != null && uuid.length() > 0) sp(ctx).edit().putString(K_UUID, uuid).apply();
        } catch (Throwable ignored) {}
    }

    public static void clearLast(Context ctx) {
        try { sp(ctx).edit().remove(K_UUID).apply(); } catch (Throwable ignored) {}
    }

    /**
     * Flutter SharedPreferences'taki oturum anahtarlarını (ovpn_sess_start /
     * ovpn_sess_last_in) ayarlar / temizler.
     */
    private static void sessMark(Context ctx, boolean start) {
        try {
            // Writes to the file the Flutter shared_preferences plugin uses, whose keys carry the
            // "flutter." prefix, so the Dart side can read these values.
            SharedPreferences p = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            if (start) {
                e.putLong("flutter.ovpn_sess_start", System.currentTimeMillis());
                // A new session resets the last-in value to 0 alongside the fresh start time.
                e.putLong("flutter.ovpn_sess_last_in", 0L);
            } else {
                e.remove("flutter.ovpn_sess_start");
                e.remove("flutter.ovpn_sess_last_in");
            }
            e.apply();
        } catch (Throwable ignored) {}
    }

    /** Sekmenin kullanacağı etiket metinlerini kaydet; üçü de dolu olmalı. */
    public static void saveLabels(Context ctx, String on, String ing, String off) {
        try {
            // If any of the three is null or empty, nothing is written and earlier labels remain.
            if (on != null && ing != null && off != null && on.length() != 0
                    && ing.length() != 0 && off.length() != 0) {
                sp(ctx).edit()
                        .putString(K_L_ON, on)
                        .putString(K_L_ING, ing)
                        .putString(K_L_OFF, off)
                        .apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Son kaydedilen profili başlatır. 0 = başlatıldı, 1 = son profil yok / geçersiz,
     * 2 = VPN izni gerekli, 3 = hata. Başarı durumunda oturum başlangıç damgası işaretlenir.
     */
    public static int startLast(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            // Reads the UUID saved by prepare through saveLast; without one the result is 1.
            String uuid = sp(app).getString(K_UUID, null);
            if (uuid == null || uuid.length() == 0) return 1;
            // VpnService.prepare returns a consent Intent when the user has not yet allowed this
            // app to run a VPN, which the tile cannot show itself, so it reports 2 before touching
            // the profile.
            if (VpnService.prepare(app) != null) return 2;
            VpnProfile profile = ProfileManager.get(app, uuid);
            if (profile == null) return 1;
            // Any checkProfile result other than no_error_found counts as an invalid profile and
            // yields 1, not 3.
            if (profile.checkProfile(app) != de.blinkt.openvpn.R.string.no_error_found) return 1;
            VPNLaunchHelper.startOpenVpn(profile, app, "quick_tile", true);
            // The session is marked only after startOpenVpn returned without throwing; an
            // exception anywhere gives 3 and leaves the session keys unchanged.
            sessMark(app, true);
            return 0;
        } catch (Throwable t) {
            return 3;
        }
    }

    /** Motor servisi çalışıyorsa ya da (Android 11+) bu uygulamaya ait bir VPN ağı varsa true. */
    public static boolean isOn(Context ctx) {
        // On API 30 and above either signal is enough; below 30 only the running service counts,
        // because vpnUp is not consulted there.
        return engineStarted(ctx) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && vpnUp(ctx);
    }

    /**
     * Android 11+ üzerinde bu uygulamanın uid'sine ait TRANSPORT_VPN ağı var mı bakar
     * (başka uygulamanın VPN'iyle karışmaz). Daha eski sürümlerde veya hata olursa
     * engineStarted sonucuna düşer.
     */
    public static boolean vpnUp(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return false;
                int uid = android.os.Process.myUid();
                // Every network is scanned, and only a TRANSPORT_VPN network whose owner uid
                // equals this process's uid counts.
                Network[] nets = cm.getAllNetworks();
                if (nets == null) return false;
                for (Network n : nets) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        if (nc.getOwnerUid() == uid) return true;
                    }
                }
                return false;
            }
        } catch (Throwable ignored) {}
        // Reached below API 30 or when the API 30 lookup throws.
        return engineStarted(ctx);
    }

    /**
     * OpenVPNService çalışıyor mu? Paket ve sınıf adıyla eşleşen başlatılmış servisleri ararız —
     * böylece başka uygulamaların VPN servisi karışmaz.
     */
    public static boolean engineStarted(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            String pkg = ctx.getPackageName();
            String cls = OpenVPNService.class.getName();
            // Integer.MAX_VALUE asks for no limit on the number of returned services.
            for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
                // Only started services count, so a service that exists merely because something
                // is bound to it is not reported as on.
                if (info == null || info.service == null || !info.started) continue;
                if (pkg.equals(info.service.getPackageName())
                        && cls.equals(info.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Arka plan kısıtlamalarını bit olarak döner:
     * 1 = uygulama arka planda kısıtlı, 2 = pil tasarrufu açık, 4 = pil optimizasyonundan muaf.
     */
    public static int battery(Context ctx) {
        // Each flag is checked in its own try block, so a failure in one check still lets the
        // others set their bits; power save on plus exemption gives 2|4 = 6.
        int flags = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null && am.isBackgroundRestricted()) flags |= 1;
            }
        } catch (Throwable ignored) {}
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (pm.isPowerSaveMode()) flags |= 2;
                if (pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) flags |= 4;
            }
        } catch (Throwable ignored) {}
        return flags;
    }

    /**
     * Etiket: önce kaydedilmiş metne bakılır, yoksa cihaz diline göre buradan üretilir.
     * state: 2=Bağlı, 1=Bağlanıyor, diğer=Bağlı değil.
     */
    public static String label(Context ctx, int state) {
        // Example: state 1 selects the l_ing key; a stored non-empty string wins, otherwise the
        // locale default is used.
        String key = state == 2 ? K_L_ON : state == 1 ? K_L_ING : K_L_OFF;
        try {
            String s = sp(ctx).getString(key, null);
            if (s != null && s.length() > 0) return s;
        } catch (Throwable ignored) {}

        String lang;
        // Any language other than tr or ru, including an empty one after a failure, falls through
        // to the English texts.
        try { lang = Locale.getDefault().getLanguage(); } catch (Throwable t) { lang = ""; }
        if ("tr".equals(lang)) {
            return state == 2 ? "Bağlandı" : state == 1 ? "Bağlanıyor..." : "Bağlantı kesik";
        }
        if ("ru".equals(lang)) {
            return state == 2 ? "Подключено" : state == 1 ? "Подключение..." : "Отключено";
        }
        return state == 2 ? "Connected" : state == 1 ? "Connecting..." : "Disconnected";
    }

    /** Uygulama ayarları ekranını aç. */
    public static boolean openAppSettings(Context ctx) {
        try {
            Intent i = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Config'e eksikse destek satırlarını (tun-mtu/mssfix) ve gömülü kimlik bilgisini ekler. */
    public static String buildCfg(String cfg, String username, String password) {
        if (cfg == null) cfg = "";
        // Ensures a trailing newline so appended directives start on their own line; a null cfg
        // ends up as just a newline before the additions.
        if (!cfg.endsWith("\n")) cfg = cfg + "\n";
        // contains matches the text anywhere, so any existing occurrence keeps the default line
        // from being added.
        if (!cfg.contains("tun-mtu")) cfg = cfg + "tun-mtu 1400\n";
        if (!cfg.contains("mssfix")) cfg = cfg + "mssfix 1360\n";
        String u = username == null ? "" : username.trim();
        String p = password == null ? "" : password.trim();
        // Example: cfg "client", user " bob ", password "x" gives "client\ntun-mtu 1400\nmssfix
        // 1360\n<auth-user-pass>\nbob\nx\n</auth-user-pass>\n"; an empty value after trim or an
        // inline block already in cfg skips the block, which otherwise follows and so fills a bare
        // auth-user-pass line.
        if (u.length() > 0 && p.length() > 0 && !cfg.contains("<auth-user-pass>")) {
            cfg = cfg + "<auth-user-pass>\n" + u + "\n" + p + "\n</auth-user-pass>\n";
        }
        return cfg;
    }

    /**
     * Bir .ovpn config'ini geçici profil olarak yükler ve UUID'sini son profil olarak saklar.
     * VPN zaten açıksa bir şey yapmaz.
     */
    public static boolean prepare(Context ctx, String cfg, String name) {
        try {
            Context app = ctx.getApplicationContext();
            if (cfg == null || cfg.length() == 0) return false;
            // While isOn is true nothing is parsed or saved and the result is false.
            if (isOn(app)) return false;
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(cfg));
            VpnProfile p = cp.convertProfile();
            p.mName = name == null || name.length() == 0 ? "Back VPN" : name;
            if (p.checkProfile(app) != de.blinkt.openvpn.R.string.no_error_found) return false;
            // The profile is registered only as temporary, and its UUID goes to saveLast so
            // startLast can look it up through ProfileManager.get.
            ProfileManager.setTemporaryProfile(app, p);
            saveLast(app, p.getUUIDString());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Oturum işaretini temizler ve motor servisine bağlanıp "dur" komutunu verir;
     * bağlanılamazsa ya da durdurma başarısızsa servisi doğrudan durdurur.
     */
    public static void stop(Context ctx) {
        try {
            final Context app = ctx.getApplicationContext();
            sessMark(app, false);
            Intent i = new Intent(app, OpenVPNService.class);
            // The bind Intent names OpenVPNService with this action so onServiceConnected receives
            // its internal binder.
            i.setAction("de.blinkt.openvpn.START_SERVICE");
            ServiceConnection svc = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                    boolean stopped = false;
                    try {
                        IOpenVPNServiceInternal vpn = IOpenVPNServiceInternal.Stub.asInterface(binder);
                        // stopped stays false when the binder is not the internal interface or
                        // stopVPN throws.
                        if (vpn != null) stopped = vpn.stopVPN(false);
                    } catch (Throwable ignored) {}
                    try { app.unbindService(this); } catch (Throwable ignored) {}
                    // The connection is unbound first in every case; stopService is then the
                    // fallback when the stop command did not succeed.
                    if (!stopped) {
                        try { app.stopService(new Intent(app, OpenVPNService.class)); } catch (Throwable ignored) {}
                    }
                }
                @Override public void onServiceDisconnected(ComponentName name) {}
            };
            // If binding cannot start, the service is stopped directly, since onServiceConnected
            // will never run.
            if (!app.bindService(i, svc, Context.BIND_AUTO_CREATE)) {
                app.stopService(new Intent(app, OpenVPNService.class));
            }
        } catch (Throwable ignored) {}
    }
}
