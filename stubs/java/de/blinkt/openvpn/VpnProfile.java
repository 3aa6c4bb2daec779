/*
 * Replacement for the OpenVPN engine library's profile: what the engine uses of a parsed .ovpn
 * config (its remote servers and inline credentials), under a random UUID, with the check that the
 * app runs before it starts the engine.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public String mPassword;
    public final List<Connection> mConnections = new ArrayList<>();
    private final UUID mUuid = UUID.randomUUID();

    /** One remote server of the config. */
    public static class Connection implements Serializable {
        public String mServerName;
        public String mServerPort;
        public boolean mUseUdp;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /** Returns R.string.no_error_found, or the id of the string that says what is wrong. */
    public int checkProfile(Context context) {
        if (mConnections.isEmpty()) return R.string.no_remote_defined;
        for (Connection connection : mConnections) {
            int port;
            try {
                port = Integer.parseInt(connection.mServerPort);
            } catch (NumberFormatException e) {
                return R.string.port_out_of_range;
            }
            if (port < 1 || port > 65535) return R.string.port_out_of_range;
        }
        return R.string.no_error_found;
    }
}
