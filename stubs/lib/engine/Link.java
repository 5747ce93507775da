package engine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the network side of the VPN engines, which are devices that can't run here. Instead
 * of a tunnel it opens a TCP connection to the server that the engine was given, reports whether it
 * opened, holds it open and reports when the server ends it. Used by the stand-ins in stubs/lib.
 */
public final class Link {
    public interface Listener {
        void onUp();

        void onDown(boolean wasUp);
    }

    private final Socket mSocket = new Socket();
    private volatile boolean mClosed;

    /** address is "host" or "host:port"; defaultPort is used when it names no port. */
    public static Link open(String address, int defaultPort, Listener listener) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? defaultPort : Integer.parseInt(address.substring(colon + 1));
        Link link = new Link();
        Thread thread = new Thread(() -> link.run(host, port, listener), "link " + address);
        thread.setDaemon(true);
        thread.start();
        return link;
    }

    private void run(String host, int port, Listener listener) {
        boolean up = false;
        try {
            mSocket.connect(new InetSocketAddress(host, port), 5000);
            up = true;
            if (!mClosed)
                listener.onUp();
            while (mSocket.getInputStream().read() != -1) {
            }
        } catch (IOException | RuntimeException ignored) {
        }
        if (!mClosed) {
            close();
            listener.onDown(up);
        }
    }

    /** Ends the link without a report, as when the user stops the engine. */
    public void close() {
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }
}
