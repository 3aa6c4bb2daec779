/* Replacement for the OpenVPN engine library's status callbacks, AIDL-shaped, local binder only. */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IStatusCallbacks extends IInterface {
    void newLogItem(LogItem item) throws RemoteException;

    void updateStateString(String state, String message, int resid, ConnectionStatus level,
            Intent intent) throws RemoteException;

    void updateByteCount(long inBytes, long outBytes) throws RemoteException;

    void connectedVPN(String uuid) throws RemoteException;

    void notifyProfileVersionChanged(String uuid, int version) throws RemoteException;

    /**
     * Has no onTransact, unlike AIDL-generated stubs, so only direct in-process calls reach these
     * methods.
     */
    abstract class Stub extends Binder implements IStatusCallbacks {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IStatusCallbacks";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
