package com.rensavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.rensavio.Services.ProxyVPNService;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

import panel.PanelServer;

/**
 * Stand-in for the Android host, for the tests and the start under Robolectric: it starts the panel
 * stand-in, points HttpService at it, and does what Android does that Robolectric leaves to the
 * caller: it creates each bound service and hands its binder to bindService, delivers started and
 * stopped services, opens the activities that are started and keeps their back stack as Android
 * would, grants the VPN consent, and runs the main looper.
 */
public class AndroidHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PanelServer panel;
    public ActivityController<? extends Activity> current;
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();
    private final Set<String> mBound = new HashSet<>();
    private final LinkedList<Intent> mStartedActivities = new LinkedList<>();
    private int mStartId;

    public AndroidHost() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/host/panel.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "panelpass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        panel = new PanelServer(new File("stubs/host/panel.json"), new File("stubs/host/panel.p12"), "panelpass".toCharArray());
        HttpService.setApiUrl(panel.apiUrl());
        StaticContext.Services = StaticContext.User = StaticContext.Settings = null;
        // Android tells a connection nothing when it unbinds
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bindable(new Intent(app, ProxyVPNService.class));
        bindable(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        bindable(new Intent(app, app.openconnect.core.OpenVpnService.class));
        bindable(new Intent(app, VpnStateService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent);
        mBound.add(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** the running instance of the service that the intent names, created on first use */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = mServices.get(name.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(name.getClassName(), controller);
        }
        return (T) controller.get();
    }

    public <T extends Service> T service(Class<T> type) {
        return service(new Intent(app, type));
    }

    public boolean isRunning(Class<? extends Service> type) {
        return mServices.containsKey(type.getName());
    }

    /** runs what is due on the main looper and delivers started and stopped services */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric hands out the latest first; Android starts them in order
        mStartedActivities.addAll(drain(() -> shadowOf(app).getNextStartedActivity()));
        // a screen that finishes without starting another uncovers the one below it
        while (current != null && current.get().isFinishing() && mStartedActivities.isEmpty()) {
            current.pause().stop().destroy();
            mStack.remove(current);
            current = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            if (current != null)
                current.restart().resume();
        }
        for (Intent intent : drain(() -> shadowOf(app).getNextStartedService()))
            if (intent.getComponent() != null)
                service(intent).onStartCommand(intent, 0, ++mStartId);
        for (Intent intent : drain(() -> shadowOf(app).getNextStoppedService())) {
            // a service that the screens bind stays until they unbind, as on Android
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (mServices.containsKey(name) && !mBound.contains(name))
                mServices.remove(name).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> drain(Supplier<Intent> next) {
        LinkedList<Intent> intents = new LinkedList<>();
        for (Intent intent = next.get(); intent != null; intent = next.get())
            intents.addFirst(intent);
        return intents;
    }

    public boolean anyActivityStarted() {
        pump();
        return !mStartedActivities.isEmpty();
    }

    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** the next activity intent that the app started, once there is one */
    public Intent started() {
        waitFor("an activity to start", () -> !mStartedActivities.isEmpty());
        return mStartedActivities.removeFirst();
    }

    /** starts the app as the launcher does */
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** opens the next activity that the app started */
    public Activity follow() {
        return open(started());
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        ActivityController<? extends Activity> previous = current;
        if (previous != null)
            previous.pause();
        try {
            current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null)
            previous.stop();
        for (ActivityController<? extends Activity> below : new ArrayList<>(mStack))
            if (below.get().isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                below.destroy();
                mStack.remove(below);
            }
        mStack.add(current);
        pump();
        return current.get();
    }

    /** the user grants the VPN consent that the activity asked for */
    public void grantVpn(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        waitFor("the VPN consent request", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        pump();
        mStartedActivities.remove(request.intent);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        pump();
    }

    /** the message of the dialog shown last, or null */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Override
    public void close() {
        if (current != null)
            current.pause().stop();
        for (ActivityController<? extends Activity> controller : mStack)
            controller.destroy();
        for (ServiceController<? extends Service> controller : mServices.values())
            controller.destroy();
        mServices.clear();
        panel.stop();
    }
}
