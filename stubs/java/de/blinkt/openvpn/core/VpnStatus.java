/*
 * The status hub of the OpenVPN engine replacement: the engine stand-in reports its state, log
 * lines and byte counts here, and the hub keeps the last state, the recent log and the traffic
 * history and relays each report to the callbacks registered through OpenVPNStatusService. A test
 * or the start example calls it to play the tunnel.
 */
package de.blinkt.openvpn.core;

import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {
    private static final int LOG_MAX = 100;
    private static final List<IStatusCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private static final ArrayDeque<LogItem> log = new ArrayDeque<>();
    static final TrafficHistory trafficHistory = new TrafficHistory();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {}

    /** Adds the callback and replays the current state and the kept log to it. */
    static synchronized void addCallback(IStatusCallbacks callback) throws RemoteException {
        callbacks.add(callback);
        callback.updateStateString(lastState, lastMessage, 0, lastLevel, null);
        for (LogItem item : log) callback.newLogItem(item);
    }

    static void removeCallback(IStatusCallbacks callback) {
        callbacks.remove(callback);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        synchronized (VpnStatus.class) {
            lastState = state;
            lastMessage = message;
            lastLevel = level;
        }
        for (IStatusCallbacks callback : callbacks) {
            try {
                callback.updateStateString(state, message, 0, level, null);
            } catch (RemoteException ignored) {}
        }
    }

    public static void logInfo(String text) {
        final LogItem item = new LogItem(text);
        synchronized (VpnStatus.class) {
            log.addLast(item);
            if (log.size() > LOG_MAX) log.removeFirst();
        }
        for (IStatusCallbacks callback : callbacks) {
            try {
                callback.newLogItem(item);
            } catch (RemoteException ignored) {}
        }
    }

    /** Byte totals in and out since the connection started. */
    public static void updateByteCount(long in, long out) {
        trafficHistory.add(in, out);
        for (IStatusCallbacks callback : callbacks) {
            try {
                callback.updateByteCount(in, out);
            } catch (RemoteException ignored) {}
        }
    }
}
