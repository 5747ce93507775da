package de.blinkt.openvpn.core;

import android.os.RemoteException;

/** Stand-in for ics-openvpn's IOpenVPNServiceInternal: what OpenVPNService's binder offers. */
public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;
}
