/*
 * Prepares one tunnel start on its own thread and drops the start if a newer one has begun. With a
 * saved auth token it fetches a fresh connect-config, either with retries or in one try, stops the
 * VPN if the server reports a revocation, and otherwise saves the config to preferences. With no
 * fresh config it falls back to the persisted one, except that an automatic start with no cache is
 * aborted. It then checks generation, stop intent and request id, parses the node target and calls
 * startConnection. A start on the persisted config also launches one background refetch.
 */
package com.quavitor.vpn;

import java.util.LinkedHashMap;

// Prepares a connection start: refetches a fresh connect-config when an auth
// token is saved, then hands the chosen node to the service.
public final class ConnectStartTask implements Runnable {
    /**
     * Persisted connect-config and its revision, used whenever no fresh config is fetched.
     */
    public final String config;
    public final String configRev;
    public final String authToken;
    public final boolean retryEnabled;
    public final QuavitorVpnService service;
    public final String serverAddress;
    public final boolean verifyTls;
    public final String serverId;
    /**
     * Chooses between starting on the cache and aborting an auto-recovery start when the fetch
     * fails; the age and limit fields below appear only in log text.
     */
    public final boolean hasCachedConfig;
    public final boolean forceFresh;
    public final long cacheAgeMs;
    public final long cacheLimitMs;
    public final boolean autoRecovery;
    public final String source;
    /**
     * Start generation and request id, checked against the service's current values after fetching
     * to detect a newer start.
     */
    public final int generation;
    public final int connectRequestId;
    /**
     * Node map that parseNodeTarget resolves the config's node against.
     */
    public final LinkedHashMap nodes;

    public ConnectStartTask(String config, String configRev, String authToken,
                            boolean retryEnabled, QuavitorVpnService service, String serverAddress,
                            boolean verifyTls, String serverId, boolean hasCachedConfig,
                            boolean forceFresh, long cacheAgeMs, long cacheLimitMs,
                            boolean autoRecovery, String source, int generation,
                            int connectRequestId, LinkedHashMap nodes) {
        this.config = config;
        this.configRev = configRev;
        this.authToken = authToken;
        this.retryEnabled = retryEnabled;
        this.service = service;
        this.serverAddress = serverAddress;
        this.verifyTls = verifyTls;
        this.serverId = serverId;
        this.hasCachedConfig = hasCachedConfig;
        this.forceFresh = forceFresh;
        this.cacheAgeMs = cacheAgeMs;
        this.cacheLimitMs = cacheLimitMs;
        this.autoRecovery = autoRecovery;
        this.source = source;
        this.generation = generation;
        this.connectRequestId = connectRequestId;
        this.nodes = nodes;
    }

    @Override
    public final void run() {
        String rawCfg = null;
        String startConfig = config;
        String startCfgRev = configRev;
        boolean configRefetched = false;

        try {
            // A null token throws here; the catch below reports it as a start failure.
            if (authToken.length() > 0) {
                if (retryEnabled) {
                    // Up to 3 attempts with a growing, jittered pause between them.
                    String fetched = null;
                    // Attempt 0 fails and waits 600 plus up to 599 ms, attempt 1 fails and waits
                    // 1200 plus up to 599 ms, and attempt 2 does not wait. The worst case is three
                    // 7000 ms fetches plus about 3 s of pauses.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        fetched = service.fetchConnectConfig(serverAddress, authToken, verifyTls, serverId, 7000);
                        if (fetched != null) break;
                        if (attempt < 2) {
                            long base = 600L * (attempt + 1);
                            long jitter = (long) (Math.random() * 600L);
                            try {
                                Thread.sleep(base + jitter);
                            } catch (InterruptedException ie) {
                                // interrupted — give up retrying
                                break;
                            }
                        }
                    }
                    // An interrupted pause leaves this null, so the code takes the same fallback
                    // path as a failed fetch.
                    rawCfg = fetched;
                } else {
                    // retry disabled: single attempt
                    rawCfg = service.fetchConnectConfig(serverAddress, authToken, verifyTls, serverId, 6000);
                }
            }
            if (authToken.length() == 0) {
                QuavitorVpnService.log("W", "No saved auth token, using persisted connect-config");
            } else if (rawCfg != null) {
                QuavitorVpnService.RefetchOutcome outcome =
                        service.classifyRefetch(rawCfg);
                if (outcome.revoked) {
                    // Hard REALITY revocation: never substitute a stale profile —
                    // surface the disabled state and stop.
                    QuavitorVpnService.log("W",
                            "Server revoked REALITY for node — stopping, not replaying stale profile");
                    QuavitorVpnService.Companion.disarmRecovery(service);
                    VpnWatchdog.cancelWatchdog(service);
                    service.showErrorMessage("Доступ к этому серверу отозван. Откройте приложение и переподключитесь.");
                    service.stopVpn();
                    return;
                }
                // classifyRefetch may return a rewritten config; when it does not, the raw fetched
                // text is used as is.
                startConfig = outcome.config != null ? outcome.config : rawCfg;
                startCfgRev = QuavitorVpnService.configRevision(startConfig);
                // Saves the fresh config, its revision and the save time so that later starts can
                // fall back to it. Mode 0 is Context.MODE_PRIVATE.
                service.getSharedPreferences("quavitor_vpn_prefs", 0).edit()
                        .putString("last_connect_config", startConfig)
                        .putString("config_rev", startCfgRev)
                        .putLong("last_connect_config_saved_at", System.currentTimeMillis())
                        .apply();
                // Marks the start as fresh, which the background refetch below uses to decide
                // whether to run.
                configRefetched = true;
                QuavitorVpnService.log("I", "Refetched fresh connect-config (rev=" + startCfgRev + ")");
            } else if (hasCachedConfig) {
                QuavitorVpnService.log("W", "Свежий конфиг не получен (forceFresh=" + forceFresh
                        + ") — стартуем на кэше возрастом " + cacheAgeMs
                        + "мс при лимите " + cacheLimitMs + "мс, рефетч в фоне");
            } else if (autoRecovery) {
                // An automatic start with neither a fetched nor a cached config:
                // abort it instead of starting.
                QuavitorVpnService.log("W", "Автоподъём отменён (source=" + source
                        + "): свежий конфиг не получен, возраст кэша " + cacheAgeMs
                        + "мс при лимите " + cacheLimitMs + "мс");
                // The error is set before handleStartFailure so that the failure handling can show
                // it.
                service.lastError = "Нет свежей конфигурации для автоподключения";
                service.handleStartFailure(source);
                return;
            } else {
                QuavitorVpnService.log("W", "Refetch failed after retries, using persisted connect-config");
            }

            // Fetching can take seconds, so recheck that no newer generation began (its own task
            // goes on; this one leaves it alone) and that the user still wants this start before
            // touching the tunnel.
            if (generation != service.currentGeneration) {
                QuavitorVpnService.log("I", "Start superseded by a newer start (generation " + generation + ")");
                return;
            }
            if (service.stopRequested || !QuavitorVpnService.Companion.isConnectIntended(service)) {
                QuavitorVpnService.log("I", "Start cancelled: stop requested while fetching config");
                // The stop path has already begun, so the stored stop reason is passed along
                // rather than a new error.
                service.cancelStart(service.stopReason);
                return;
            }
            // A later explicit connect bumps the static id; without this check, stale node and
            // config parameters would replace the newer request.
            if (connectRequestId != QuavitorVpnService.latestConnectRequestId) {
                QuavitorVpnService.log("I", "Start superseded by an explicit connect — dropping stale params");
                return;
            }

            QuavitorVpnService.NodeTarget target =
                    QuavitorVpnService.parseNodeTarget(startConfig, nodes);
            service.startConnection(target.nodeId, target.host, target.port, target.country,
                    target.city,
                    startConfig, startCfgRev, configRefetched, source);

            // Started on a persisted config: refetch in the background.
            if (!configRefetched && authToken.length() > 0
                    && service.backgroundRefetchRunning.compareAndSet(false, true)) {
                // compareAndSet makes sure only one refetch thread exists at a time, and
                // BackgroundRefetchTask clears the flag in its finally block. It gets the current
                // generation and forceApply=false, so it restarts only when the fetched revision
                // differs.
                new Thread(new BackgroundRefetchTask(
                        service, serverAddress, authToken, verifyTls, serverId, service.currentGeneration, false)).start();
            }
        } catch (Throwable t) {
            // Catches Throwable, not only Exception, so that any error still ends in the cleanup
            // below.
            QuavitorVpnService.log("E", "Start preparation failed: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            // Report the failure only when no disconnect or transition is under way.
            if (!QuavitorVpnService.manualDisconnect && !QuavitorVpnService.transitionInProgress
                    && QuavitorVpnService.Companion.isConnectIntended(service)) {
                // t.getMessage() can be null, in which case the text reads "null".
                service.lastError = "Ошибка подготовки подключения: " + t.getMessage();
                service.handleStartFailure(source);
            }
        } finally {
            // Runs on every exit path, returns included, so the preparing flag never stays set; a
            // newer generation's flag is its own task's to clear.
            if (generation == service.currentGeneration) QuavitorVpnService.isStarting = false;
            // Published on every exit so that observers see isStarting cleared or the result of
            // the start.
            QuavitorVpnService.Companion.publishState(service);
        }
    }
}
