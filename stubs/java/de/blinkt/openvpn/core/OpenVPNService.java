/*
 * Replacement for the OpenVPN engine library's VPN service. The tunnel itself (the openvpn process
 * and the tun device it drives) cannot run here, so this is a plain stand-in for it: started for a
 * profile it goes foreground, logs which server it connects to and reports the connecting level to
 * VpnStatus; what the tunnel would report next comes from whoever plays it through VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String EXTRA_START_REASON = "de.blinkt.openvpn.startReason";
    private static final int NOTIFICATION_ID = 1;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "not connected",
                    ConnectionStatus.LEVEL_NOTCONNECTED);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "openvpn_newstat")
                : new Notification.Builder(this);
        startForeground(NOTIFICATION_ID, builder
                .setContentTitle(profile.mName)
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build());
        final VpnProfile.Connection server = profile.mConnections.get(0);
        VpnStatus.logInfo("Connecting to " + server.mServerName + ":" + server.mServerPort
                + (server.mUseUdp ? " udp" : " tcp") + " for " + profile.mName + " ("
                + intent.getStringExtra(EXTRA_START_REASON) + ")");
        VpnStatus.updateStateString("CONNECTING", server.mServerName,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        return START_NOT_STICKY;
    }
}
