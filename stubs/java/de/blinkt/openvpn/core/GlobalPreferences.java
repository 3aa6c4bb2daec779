/* Replacement for the OpenVPN engine library's process-wide settings: keeps the three flags. */
package de.blinkt.openvpn.core;

public final class GlobalPreferences {
    private static boolean[] flags = new boolean[3];

    private GlobalPreferences() {}

    public static void setInstance(boolean first, boolean second, boolean third) {
        flags = new boolean[] {first, second, third};
    }
}
