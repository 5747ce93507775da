package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ics-openvpn's VpnStatus: the last state, and the listeners that get each state; a
 * new listener gets the last state at once.
 */
public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> stateListener = new CopyOnWriteArrayList<>();
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastState = "NOPROCESS";
    private static String mLastStateMessage = "";

    public static void addStateListener(StateListener listener) {
        if (!stateListener.contains(listener)) {
            stateListener.add(listener);
            // Replays resid as 0; ics-openvpn passes the last resid it was given.
            listener.updateState(mLastState, mLastStateMessage, 0, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListener.remove(listener);
    }

    public static void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        mLastState = state;
        mLastStateMessage = message;
        mLastLevel = level;
        for (StateListener listener : stateListener)
            listener.updateState(state, message, resid, level);
    }
}
