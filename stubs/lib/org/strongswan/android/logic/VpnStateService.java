package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import engine.Link;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.strongswan.android.data.VpnProfile;

/**
 * Stand-in for strongSwan's VpnStateService (the IKEv2 engine is a device): connect() takes a profile
 * Bundle and is CONNECTED once a TCP connection to its gateway ("host" or "host:port", 4500 by default)
 * opens, DISABLED with UNREACHABLE when that fails or drops. Listeners are told of each change on the main thread.
 */
public class VpnStateService extends Service {
    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public enum ErrorState {
        /**
         * Only two error states here; strongSwan's ErrorState also has values such as AUTH_FAILED
         * and LOOKUP_FAILED.
         */
        NO_ERROR, UNREACHABLE
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<VpnStateListener> mListeners = new CopyOnWriteArraySet<>();
    private final IBinder mBinder = new LocalBinder();
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private VpnProfile mProfile;
    private Link mLink;

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void connect(Bundle profileInfo, boolean fromScratch) {
        closeLink();
        mProfile = new VpnProfile(profileInfo);
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        // Opens TCP to port 4500, while IKEv2 runs over UDP on ports 500 and 4500.
        mLink = Link.open(mProfile.mGateway, 4500, new Link.Listener() {
            @Override
            public void onUp() {
                mHandler.post(() -> setState(State.CONNECTED, ErrorState.NO_ERROR));
            }

            @Override
            public void onDown(boolean wasUp) {
                mHandler.post(() -> setState(State.DISABLED, ErrorState.UNREACHABLE));
            }
        });
    }

    public void disconnect() {
        closeLink();
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void closeLink() {
        if (mLink != null)
            mLink.close();
        mLink = null;
    }

    private void setState(State state, ErrorState error) {
        mState = state;
        mError = error;
        for (VpnStateListener listener : mListeners)
            listener.stateChanged();
    }

    @Override
    public void onDestroy() {
        closeLink();
        super.onDestroy();
    }
}
