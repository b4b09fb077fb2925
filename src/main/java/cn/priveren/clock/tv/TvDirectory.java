/*
 * Discovers TV services of type Wire.SERVICE through NsdManager, moves every callback onto the
 * main thread and resolves candidates one at a time from a bounded queue. A resolved service
 * reaches the Sink only if its host is a local IPv4 address, its port is Wire.PORT and its "cert"
 * attribute is a 64-hex pin whose first 16 characters appear in the service name. The found map
 * links service names to pins so a later loss is reported by pin. Calling stop() more than once
 * has no further effect.
 */
package cn.priveren.clock.tv;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

final class TvDirectory implements NsdManager.DiscoveryListener {
	private final NsdManager nsd;
	private final Sink sink;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Service name to pin, filled only for services already passed to sink.found, so lost() fires
	 * only for announced pins.
	 */
	private final Map<String, String> found = new HashMap<>();
	/**
	 * Pending resolves, capped at 80 entries; the same service can be queued more than once.
	 */
	private final ArrayDeque<NsdServiceInfo> queue = new ArrayDeque<>();
	/**
	 * True while one resolve is outstanding; read and written only on the main thread.
	 */
	private boolean busy;
	private boolean stopped;

	TvDirectory(NsdManager nsd, Sink sink) {
		this.nsd = nsd;
		this.sink = sink;
		try {
			// A synchronous throw is ignored; an asynchronous start failure arrives through
			// onStartDiscoveryFailed and stops the directory.
			nsd.discoverServices(Wire.SERVICE, NsdManager.PROTOCOL_DNS_SD, this);
		} catch (RuntimeException ignored) { }
	}

	@Override public void onStartDiscoveryFailed(String type, int error) { ui.post(this::stop); }
	@Override public void onStopDiscoveryFailed(String type, int error) { }
	@Override public void onDiscoveryStarted(String type) { }
	@Override public void onDiscoveryStopped(String type) { }
	@Override public void onServiceLost(NsdServiceInfo service) {
		ui.post(() -> {
			String pin = found.remove(service.getServiceName());
			if (!stopped && pin != null) sink.lost(pin);
		});
	}

	@Override
	public void onServiceFound(NsdServiceInfo service) {
		ui.post(() -> {
			// Runs on the main thread, so the queue, busy and stopped need no locking.
			if (stopped || !service.getServiceName().startsWith("Tavern-") || queue.size() >= 80) return;
			queue.add(service);
			resolveNext();
		});
	}

	// Resolves queued services one at a time; NsdManager rejects concurrent resolves.
	private void resolveNext() {
		if (stopped || busy || queue.isEmpty()) return;
		NsdServiceInfo service = queue.remove();
		busy = true;
		try {
			nsd.resolveService(service, new NsdManager.ResolveListener() {
				@Override public void onResolveFailed(NsdServiceInfo ignored, int error) {
					// A failed resolve frees the single slot and moves on to the next queued
					// service.
					ui.post(() -> { busy = false; resolveNext(); });
				}
				@Override public void onServiceResolved(NsdServiceInfo resolved) {
					ui.post(() -> {
						if (stopped) return;
						try {
							if (resolved.getHost() == null || !Wire.local(resolved.getHost()) || resolved.getPort() != Wire.PORT) return;
							Map<String, byte[]> attrs = resolved.getAttributes();
							byte[] certBytes = attrs.get("cert");
							byte[] roomBytes = attrs.get("room");
							if (certBytes == null) return;
							String pin = new String(certBytes, StandardCharsets.US_ASCII);
							// For example, the pin "0123456789abcdef…" requires a service name
							// starting with "Tavern-0123456789abcdef".
							if (!pin.matches("[0-9a-f]{64}") || !resolved.getServiceName().startsWith(Wire.service(pin))) return;
							String room = roomBytes == null ? "电视大屏" : new String(roomBytes, StandardCharsets.UTF_8);
							// Keyed by the queued service's name, the same name onServiceLost
							// later sees.
							found.put(service.getServiceName(), pin);
							// The room label has \p{C} characters (control, format and similar)
							// removed before it is passed on.
							sink.found(pin, resolved.getHost().getHostAddress(), room.replaceAll("\\p{C}", ""));
						} finally {
							busy = false;
							resolveNext();
						}
					});
				}
			});
		} catch (RuntimeException ignored) {
			busy = false;
			// Posted instead of called directly, so a run of throwing resolves does not deepen the
			// stack.
			ui.post(this::resolveNext);
		}
	}

	void stop() {
		if (stopped) return;
		stopped = true;
		queue.clear();
		// Drops callbacks already posted, so pending found, lost and resolve results never run.
		ui.removeCallbacksAndMessages(null);
		try { nsd.stopServiceDiscovery(this); } catch (RuntimeException ignored) { }
	}

	interface Sink {
		void found(String pin, String address, String room);
		void lost(String pin);
	}
}
