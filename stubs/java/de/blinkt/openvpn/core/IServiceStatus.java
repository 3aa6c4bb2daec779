/* Replacement for the OpenVPN engine library's status interface, AIDL-shaped, local binder only. */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IServiceStatus extends IInterface {
    ParcelFileDescriptor registerStatusCallback(IStatusCallbacks callback) throws RemoteException;

    void unregisterStatusCallback(IStatusCallbacks callback) throws RemoteException;

    TrafficHistory getTrafficHistory() throws RemoteException;

    abstract class Stub extends Binder implements IServiceStatus {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IServiceStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface behind the binder, or null. */
        public static IServiceStatus asInterface(IBinder binder) {
            // A binder from another process gives null here, where AIDL-generated asInterface
            // would wrap it in a proxy.
            final IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IServiceStatus ? (IServiceStatus) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
