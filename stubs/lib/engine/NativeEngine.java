package engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native programs that ProxyVPNService runs, which can't run here: the stunnel
 * client ("stunnel", remote in "connect"), ShadowsocksR's local client ("ssr-local", remote in
 * "server" and "server_port") and tun2socks ("tun2socks"), which carries the tunnel to the local
 * client. A client is up once a TCP connection to its remote opens and goes down when that fails or
 * the server ends it; tun2socks is up at once. Each stays up until it is killed, and keeps the
 * settings it was started with. RUNNING lists the engines that are up, like a process table.
 */
public final class NativeEngine {
    public interface Listener {
        void onEngineUp(NativeEngine engine);

        void onEngineDown(NativeEngine engine, boolean wasUp);
    }

    public static final List<NativeEngine> RUNNING = new CopyOnWriteArrayList<>();

    public final String name;
    public final Map<String, String> settings;
    private Link mLink;

    private NativeEngine(String name, Map<String, String> settings) {
        this.name = name;
        this.settings = settings;
    }

    public static NativeEngine start(String name, Map<String, String> settings, Listener listener) {
        NativeEngine engine = new NativeEngine(name, settings);
        String remote = name.equals("stunnel") ? settings.get("connect")
                : name.equals("ssr-local") ? settings.get("server") + ":" + settings.get("server_port") : null;
        if (remote == null) {
            RUNNING.add(engine);
            listener.onEngineUp(engine);
            return engine;
        }
        engine.mLink = Link.open(remote, 0, new Link.Listener() {
            @Override
            public void onUp() {
                RUNNING.add(engine);
                listener.onEngineUp(engine);
            }

            @Override
            public void onDown(boolean wasUp) {
                RUNNING.remove(engine);
                listener.onEngineDown(engine, wasUp);
            }
        });
        return engine;
    }

    public void kill() {
        RUNNING.remove(this);
        if (mLink != null)
            mLink.close();
    }
}
