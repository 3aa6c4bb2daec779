/* Replacement for the OpenVPN engine library's launcher: starts OpenVPNService for a profile. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private VPNLaunchHelper() {}

    /** A running engine takes the new profile in any case, so replace changes nothing here. */
    public static void startOpenVpn(VpnProfile profile, Context context, String reason,
            boolean replace) {
        final Intent intent = new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString())
                .putExtra(OpenVPNService.EXTRA_START_REASON, reason);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
