/*
 * Stand-in for the local network's mDNS under Robolectric, whose ShadowNsdManager only records the
 * listeners an app registers: Lan hands a service to those discovery listeners, then answers the
 * resolves that follow, as the network would for a TV announcing type Wire.SERVICE, its name
 * Wire.service(pin), port Wire.PORT and TXT "cert" (the pin) and "room".
 */
package cn.priveren.clock.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.util.List;

import org.robolectric.shadows.ShadowNsdManager;

final class Lan {
    static String service(TvStandIn tv) {
        return Wire.service(tv.pin);
    }

    static void announce(Context app, TvStandIn tv) throws Exception {
        announce(app, service(tv), tv.address, Wire.PORT, tv.pin, tv.room);
    }

    static void announce(Context app, String name, String host, int port, String cert, String room) throws Exception {
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType(Wire.SERVICE);
        // The dealer app starts browsing from its connection thread, so the announcement waits for it.
        List<NsdManager.DiscoveryListener> browsing;
        for (long end = System.currentTimeMillis() + 20_000; (browsing = nsd.getDiscoveryListeners(Wire.SERVICE)) == null
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        for (NsdManager.DiscoveryListener listener : browsing)
            listener.onServiceFound(found);
        shadowOf(Looper.getMainLooper()).idle();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType(Wire.SERVICE);
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        resolved.setAttribute("cert", cert);
        resolved.setAttribute("room", room);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found))
            listener.onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
