package com.bein.sports.fulHD4k;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/** Helpers of the feed tests. */
final class FeedTestSupport {
    private FeedTestSupport() {
    }

    /**
     * Robolectric's network is connected but not validated, so media downloads (which need a working
     * network) would wait: call this before the first download use.
     */
    static void validateNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A media server that sends 24 KB slowly (1 KB every 50 ms), so a download is caught while it runs. */
    static HttpServer slowMediaServer() throws IOException {
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 24576);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 24; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception ex) {
                exchange.close();
            }
        });
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        return slow;
    }
}
