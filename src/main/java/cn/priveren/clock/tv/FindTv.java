/*
 * Finds the TV on the local network by browsing one DNS-SD service type with NsdManager, and
 * reports the address of any service whose name begins with the name derived from the fingerprint.
 * Creating an instance starts discovery at once. Each found service with a matching name is
 * resolved, and every resolution that passes the host and port checks calls Found.address, so the
 * callback can fire more than once. The volatile stopped flag is shared by the callbacks and
 * stop(). Once it is set, no new resolution starts and no further address is reported.
 */
package cn.priveren.clock.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

final class FindTv implements NsdManager.DiscoveryListener {
    private final NsdManager nsd;
    private final String name;
    private final Found found;
    /**
     * Volatile because stop() and the NsdManager callbacks that read this flag need not run on the
     * same thread.
     */
    private volatile boolean stopped;

    interface Found {
        void address(String address);
    }

    FindTv(NsdManager nsd, String fingerprint, Found found) {
        this.nsd = nsd;
        this.name = Wire.service(fingerprint);
        this.found = found;
        try {
            nsd.discoverServices(Wire.SERVICE, NsdManager.PROTOCOL_DNS_SD, this);
        } catch (RuntimeException ignored) {
            // 无法启动扫描时不报错，也不会有地址回调。
        }
    }

    @Override
    public void onDiscoveryStarted(String type) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // A prefix match, so every service name starting with the derived name is resolved, not
        // only an exact match.
        if (stopped || !info.getServiceName().startsWith(name)) {
            return;
        }
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int error) {
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    // 只接受局域网内、端口正确的电视地址。
                    InetAddress host = info.getHost();
                    // Checking stopped again is needed because a resolution started before stop()
                    // can still finish after it.
                    if (!stopped && host != null && Wire.local(host) && info.getPort() == Wire.PORT) {
                        found.address(host.getHostAddress());
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // 解析请求被系统拒绝时跳过该服务。
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo info) {
    }

    @Override
    public void onDiscoveryStopped(String type) {
    }

    @Override
    public void onStartDiscoveryFailed(String type, int error) {
        // Setting stopped here also makes a later stop() return early instead of stopping a
        // discovery that never started.
        stop();
    }

    @Override
    public void onStopDiscoveryFailed(String type, int error) {
    }

    void stop() {
        // Makes repeated calls harmless, so stopServiceDiscovery runs at most once per instance.
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            nsd.stopServiceDiscovery(this);
        } catch (RuntimeException ignored) {
        }
    }
}
