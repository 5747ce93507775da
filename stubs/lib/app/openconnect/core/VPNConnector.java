package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for OpenConnect's VPNConnector: binds OpenVpnService and calls onUpdate once bound and on
 * each state change, on the main thread, until stop() or unbind().
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context mContext;
    private final Runnable mUpdater = () -> {
        if (service != null)
            onUpdate(service);
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(mUpdater);
            mUpdater.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean activityConnector) {
        mContext = context;
        mContext.bindService(new Intent(mContext, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stop() {
        if (service != null)
            service.removeListener(mUpdater);
    }

    public void unbind() {
        stop();
        mContext.unbindService(mConnection);
        service = null;
    }
}
