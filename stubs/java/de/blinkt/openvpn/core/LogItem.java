/* Replacement for the OpenVPN engine library's log line. */
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {
    private final String text;

    public LogItem(String text) {
        this.text = text;
    }

    public String getString(Context context) {
        return text;
    }
}
