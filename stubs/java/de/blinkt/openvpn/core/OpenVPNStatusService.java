/*
 * Replacement for the OpenVPN engine library's status service: its binder registers status
 * callbacks with the hub VpnStatus and hands out the traffic history.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class OpenVPNStatusService extends Service {
    private final IServiceStatus.Stub binder = new IServiceStatus.Stub() {
        /** No log pipe is handed out: the kept log is replayed through the callback instead. */
        @Override
        public ParcelFileDescriptor registerStatusCallback(IStatusCallbacks callback)
                throws RemoteException {
            VpnStatus.addCallback(callback);
            return null;
        }

        @Override
        public void unregisterStatusCallback(IStatusCallbacks callback) {
            VpnStatus.removeCallback(callback);
        }

        @Override
        public TrafficHistory getTrafficHistory() {
            return VpnStatus.trafficHistory;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
