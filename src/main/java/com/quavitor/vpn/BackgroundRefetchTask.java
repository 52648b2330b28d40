package com.quavitor.vpn;

import java.util.LinkedHashMap;

// Refetches the connect-config in the background with backoff and applies it
// to the running tunnel when it changed.
public final class BackgroundRefetchTask implements Runnable {
    /** The backoff's first wait and its cap (a failed start's retry waits the same way). */
    public static final long FIRST_DELAY_MS = 3000L;
    public static final long MAX_DELAY_MS = 120000L;

    public final QuavitorVpnService service;
    public final String serverAddress;
    public final String authToken;
    public final boolean verifyTls;
    public final String serverId;
    public final int generation;
    public final boolean forceApply;

    public BackgroundRefetchTask(QuavitorVpnService service, String serverAddress,
                                 String authToken, boolean verifyTls, String serverId,
                                 int generation, boolean forceApply) {
        this.service = service;
        this.serverAddress = serverAddress;
        this.authToken = authToken;
        this.verifyTls = verifyTls;
        this.serverId = serverId;
        this.generation = generation;
        this.forceApply = forceApply;
    }

    @Override
    public final void run() {
        // try/finally clears the refetch guard on every exit path.
        try {
            // Backoff doubles after each failed fetch: 3 s, 6 s, 12 s and up, capped at 120 s. It
            // loops until a fetch succeeds, a stop is requested or a newer start (a reconnect or
            // another server) begins; the wait is in 500 ms steps, so that start gets the guard.
            long delay = FIRST_DELAY_MS;
            while (!service.stopRequested) {
                try {
                    for (long left = delay; left > 0L && service.currentGeneration == generation; left -= 500L) {
                        Thread.sleep(Math.min(500L, left));
                    }
                } catch (InterruptedException ie) {
                    return;
                }
                if (service.stopRequested || service.currentGeneration != generation) break;
                String freshConfig =
                        service.fetchConnectConfig(serverAddress, authToken, verifyTls, serverId, 7000);
                if (freshConfig == null) {
                    delay = Math.min(delay * 2, MAX_DELAY_MS);
                    continue;
                }
                QuavitorVpnService.RefetchOutcome outcome =
                        service.classifyRefetch(freshConfig);
                if (outcome.revoked) {
                    // Stop on hard revoke — never keep using a revoked REALITY node.
                    QuavitorVpnService.log("W", "Background refetch: REALITY revoked — stopping, not replaying stale profile");
                    QuavitorVpnService.Companion.disarmRecovery(service);
                    VpnWatchdog.cancelWatchdog(service);
                    service.showErrorMessage("Доступ к этому серверу отозван. Откройте приложение и переподключитесь.");
                    service.stopVpn();
                    break;
                }
                freshConfig = outcome.config != null ? outcome.config : freshConfig;
                String freshCfgRev = QuavitorVpnService.configRevision(freshConfig);
                // The config is saved even when it is not applied below, so the next start sees
                // the newest copy.
                service.getSharedPreferences("quavitor_vpn_prefs", 0).edit()
                        .putString("last_connect_config", freshConfig)
                        .putString("config_rev", freshCfgRev)
                        .putLong("last_connect_config_saved_at", System.currentTimeMillis())
                        .apply();

                // Wait, bounded, for a transition in progress to finish before applying.
                long transitionWaitDeadline = System.currentTimeMillis() + 45000L;
                // After 45 s the wait gives up and the checks below run even if the transition has
                // not finished.
                while (QuavitorVpnService.transitionInProgress && !service.stopRequested
                        && System.currentTimeMillis() < transitionWaitDeadline) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                // Drops the result if the service was replaced or reconnected since this task was
                // created.
                if (service.stopRequested || QuavitorVpnService.instance != service
                        || service.currentGeneration != generation) {
                    QuavitorVpnService.log("I", "Background refetch: stop requested, not applying");
                    break;
                }
                // An empty revision never counts as unchanged, so it is always applied; forceApply
                // skips this check.
                if (!forceApply && freshCfgRev.length() > 0 && freshCfgRev.equals(service.currentConfigRev)) {
                    QuavitorVpnService.log("I", "Background refetch: config unchanged (rev=" + freshCfgRev + ")");
                    break;
                }
                if (!QuavitorVpnService.Companion.isConnectIntended(service)) break;
                LinkedHashMap nodes = QuavitorVpnService.Companion.loadNodes(service);
                // Without the saved node list the target cannot be resolved, so the task quits.
                if (nodes == null) break;
                QuavitorVpnService.NodeTarget parsed =
                        QuavitorVpnService.parseNodeTarget(freshConfig, nodes);
                QuavitorVpnService.log("I", "Background refetch succeeded (rev=" + freshCfgRev + "), applying");
                service.startConnection(parsed.nodeId, parsed.host, parsed.port,
                        parsed.country, parsed.city, freshConfig, freshCfgRev, true, "refetch");
                // At most one successful fetch is applied per run.
                break;
            }
        } finally {
            // This flag was set by the caller's compareAndSet; resetting it lets a later refetch
            // start.
            service.backgroundRefetchRunning.set(false);
        }
    }
}
