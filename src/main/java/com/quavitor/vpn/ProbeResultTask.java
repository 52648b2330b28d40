/*
 * Runs one probe of a cached IP slot, usually alongside other tasks that share the same results
 * map. It stores the outcome under the slot number, and an empty Optional marks a slot whose probe
 * returned null.
 */
package com.quavitor.vpn;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

// Probes one cached IP slot and stores the (possibly empty) result under its slot.
public final class ProbeResultTask implements Runnable {
    public final ConcurrentHashMap results;
    public final int slot;
    public final QuavitorVpnService service;
    public final long timeoutMs;

    public ProbeResultTask(ConcurrentHashMap results, int slot,
        QuavitorVpnService service, long timeoutMs) {
        this.results = results;
        this.slot = slot;
        this.service = service;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        // ConcurrentHashMap rejects null values, so a null probe result is wrapped as an empty
        // Optional instead of causing put to throw.
        Optional result = Optional.ofNullable(service.probeCachedIp(slot, timeoutMs));
        results.put(slot, result);
    }
}
