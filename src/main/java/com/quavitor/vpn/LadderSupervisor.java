/*
 * Runs one supervision session of the rung ladder on the shared QuavitorVpnService. Each tick it
 * drains the service's error counters and reads the TUN statistics, then restarts a dead proxy
 * process or skips the tick while disconnected. A live tick is probed, and its observations go to
 * the core with step; the decision then holds, rebuilds, restarts or switches the rung. Loop-local
 * counters carry one-sided-traffic, zombie and local-outbound evidence between ticks, and most
 * paths through a tick end in a pause of 5 to 45 s. The loop ends when the service stops, pause
 * returns false, or s.currentEpoch or s.currentGeneration no longer match the values this instance
 * was created with.
 */
package com.quavitor.vpn;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/** Supervisor loop of the degradation ladder. */
public final class LadderSupervisor implements Runnable {
    /**
     * Shared service state: error counters, rung, core, config and process handles are read from
     * it and mutated on it every tick.
     */
    public final QuavitorVpnService service;
    /**
     * Captured session epoch; the loop keeps running only while it equals s.currentEpoch, and it
     * is rechecked after every call that can take time.
     */
    public final int epoch;
    /**
     * Captured generation; like epoch, a mismatch with s.currentGeneration ends the loop at the
     * next check.
     */
    public final int generation;
    /**
     * When true, the tick verdict comes only from the drained counters, with no runProbeRound and
     * no uplink probe, so the core gets no probe observations.
     */
    public final boolean lightProbe;

    /**
     * Stores the arguments; nothing happens until run is called.
     */
    public LadderSupervisor(QuavitorVpnService service, int epoch, int generation, boolean lightProbe) {
        this.service = service;
        this.epoch = epoch;
        this.generation = generation;
        this.lightProbe = lightProbe;
    }

    /**
     * Sets up counters, waits 20 s, then loops once per tick. The order inside a tick is: drain
     * counters, read stats, then the dead-process, disconnected, wake, refresh, certificate and
     * direct-terminal exits. Probing, the core step and its decision come last.
     */
    @Override
    public void run() {
        try {
            final QuavitorVpnService s = service;
            final int epoch = this.epoch;
            final int generation = this.generation;
            final boolean lightProbe = this.lightProbe;
            // Ref holders let the static updateBackoff change these values in place; backoffMs
            // starts at 600000 ms and is the penalty passed to penalizeRung for a rung being left.
            Ref.LongRef backoffMs = new Ref.LongRef();
            backoffMs.element = 600000L;
            // -1 means no planned return is pending; a successful planned return stores its
            // elapsed time here.
            Ref.LongRef pendingReturnElapsed = new Ref.LongRef();
            pendingReturnElapsed.element = -1L;
            // Starting at now puts the first refreshEndpoints call about 45 s after start, not on
            // the first tick.
            long lastRefreshMs = SystemClock.elapsedRealtime();
            // Zeroing before beginSupervision keeps errors from an earlier session out of this
            // session's first tick.
            s.resetCount.set(0); s.timeoutCount.set(0); s.streamErrorCount.set(0); s.certErrorCount.set(0); s.attemptCount.set(0);
            s.resolveFailCount.set(0);
            s.lastStallAt = 0L;
            s.okSinceAt = 0L;
            // -1 lets the first non-negative pendingRung count as a new report.
            s.reportedRung = -1;
            s.beginSupervision(epoch, generation);
            // pause returning false ends the supervisor before any tick runs.
            if (!s.pause(20000L)) return;
            // Evidence counters for the one-sided traffic, volume probe, zombie and local-outbound
            // checks; they live only for this run.
            int oneSidedStreak = 0;
            int inconclusiveVolume = 0;
            int zombieStreak = 0;
            boolean zombieArmed = false;
            int localProbeFails = 0;
            int localRecheckPasses = 0;
            // Delay before re-checking a rerouted local outbound: 10 min, doubled per short stint
            // up to 1 h.
            long localRecheckBackoffMs = 600000L;
            // The -1 values mean no sample or no deadline yet; deltas computed from them are
            // treated as zero or the check is skipped.
            long lastWarmTotal = -1L;
            long lastWarmRx = -1L;
            long lastRungStartedAt = -1L;
            long lastTickMs = -1L;
            long windowRx = -1L;
            long windowTx = -1L;
            long volumeProbeUntil = -1L;
            long lastVolumeOkMs = -1L;
            long lastZombieTotal = -1L;
            long nextLocalProbeMs = -1L;
            long nextLocalRecheckMs = -1L;
            long lastLocalReturnMs = -1L;

            while (QuavitorVpnService.isRunning && !s.stopping && epoch == s.currentEpoch && s.currentGeneration == generation) {
                // Tick heartbeat.
                QuavitorVpnService.supervisorHeartbeat = SystemClock.elapsedRealtime();
                // getAndSet(0) drains each counter atomically, so an increment from another thread
                // lands in exactly one tick.
                int resets = s.resetCount.getAndSet(0);
                int streamErrors = s.streamErrorCount.getAndSet(0);
                int tlsErrors = s.certErrorCount.getAndSet(0);
                int timeouts = s.timeoutCount.getAndSet(0);
                long attempts = s.attemptCount.getAndSet(0);

                // A null result makes traffic null and total -1, which disables every delta,
                // one-sided and zombie check for this tick.
                long[] stats = Tun2Socks.getStats();
                QuavitorVpnService.TunnelTraffic traffic;
                if (stats == null) {
                    traffic = null;
                } else {
                    long sum = 0L;
                    for (long value : stats) {
                        sum += value;
                    }
                    // One-time check of the stats layout once enough bytes have moved since the baseline.
                    if (!s.statsLayoutChecked) {
                        // The first usable tick stores a baseline, and later ticks sum only
                        // positive per-index growth against it. Once at least 65536 bytes have
                        // moved, the absolute and delta arrays are logged once and
                        // statsLayoutChecked stays true.
                        long[] baseline = s.statsBaseline;
                        if (baseline != null && baseline.length == stats.length) {
                            long[] delta = new long[stats.length];
                            long moved = 0L;
                            for (int k = 0; k < stats.length; k++) {
                                long diff = stats[k] - baseline[k];
                                delta[k] = diff;
                                // Negative diffs stay in delta for the log but add nothing to
                                // moved.
                                if (diff <= 0L) {
                                    diff = 0L;
                                }
                                moved += diff;
                            }
                            if (moved >= 65536L) {
                                s.statsLayoutChecked = true;
                                QuavitorVpnService.log("I",
                                        "hev stats layout check: size=" + stats.length + " abs=[" + kotlin.collections.ArraysKt.joinToString(stats, ", ", "", "", -1, "...", null)
                                        + "] delta=[" + kotlin.collections.ArraysKt.joinToString(delta, ", ", "", "", -1, "...", null)
                                        + "] — детектор freeze берёт idx1 и idx3; они обязаны быть счётчиками БАЙТ разных направлений (пакетные на порядки меньше)");
                            }
                        } else {
                            // A missing baseline or one with a different length is replaced,
                            // restarting the 65536-byte count.
                            s.statsBaseline = Arrays.copyOf(stats, stats.length);
                        }
                    }
                    // With fewer than 4 entries, rx and tx are -1 and only the total is usable.
                    // Otherwise indices 3 and 1 feed the direction counters; for example, stats
                    // [10, 2000, 5, 500] gives 500 and 2000 with sum 2515.
                    traffic = stats.length < 4 ? new QuavitorVpnService.TunnelTraffic(-1L, -1L, sum)
                            : new QuavitorVpnService.TunnelTraffic(stats[3], stats[1], sum);
                }
                long total = (traffic != null) ? traffic.total : -1L;
                long nowE = SystemClock.elapsedRealtime();
                // Growth since the previous valid sample, clamped at zero; 1000 then 1500 gives
                // 500, while a counter that dropped after a restart gives 0 rather than a negative
                // value.
                long deltaTotal = (total >= 0 && lastWarmTotal >= 0)
                        ? Math.max(total - lastWarmTotal, 0L) : 0L;
                long warmRx = (traffic != null) ? traffic.rx : -1L;
                long deltaRx = (warmRx >= 0 && lastWarmRx >= 0)
                        ? Math.max(warmRx - lastWarmRx, 0L) : 0L;
                // Baselines move only on valid samples, so one unavailable tick does not erase the
                // previous reading.
                if (warmRx >= 0) lastWarmRx = warmRx;
                if (total >= 0) lastWarmTotal = total;
                // rungStartedAt changes whenever a rung is (re)started. Starting lastRungStartedAt at -1
                // makes the first tick count as a reset, and okSinceAt restarts so OK time is
                // measured per rung start.
                boolean tunnelJustReset = lastRungStartedAt != s.rungStartedAt;
                if (tunnelJustReset) {
                    lastRungStartedAt = s.rungStartedAt;
                    s.okSinceAt = 0L;
                }

                // A null process counts as dead, the same as one that has exited.
                boolean xrayDead = false;
                Process current = s.xrayProcess;
                if (current == null || !current.isAlive()) {
                    xrayDead = true;
                }
                if (!xrayDead) s.keepAliveXray();
                s.updateTraffic(traffic);
                if (xrayDead) {
                    QuavitorVpnService.log("W", "Supervisor: xray not alive, recovering at rung " + s.rung);
                    // The current rung is restarted first; if that fails and the rung is not
                    // already 0, rung 0 is tried. For example, failing at rung 2 falls back to
                    // rung 0.
                    if (!QuavitorVpnService.restartRung(s, s.rung, epoch, generation, "процесс xray умер") && s.rung != 0) {
                        QuavitorVpnService.restartRung(s, 0, epoch, generation, "ступень " + s.rung + " не поднялась после смерти xray");
                    }
                    if (!s.pause(6000L)) break;
                    continue;
                }

                // The counters drained above are dropped for this tick, so errors seen while
                // disconnected never reach the core.
                if (!s.isConnected()) {
                    if (!s.pause(5000L)) break;
                    continue;
                }

                boolean wake = false;
                VpnRecoveryWindow recovery = s.recoveryWindow;
                long now = SystemClock.elapsedRealtime();
                // userRequested is read and cleared under the window's lock, so one resume is
                // acted on once.
                synchronized (recovery) {
                    // A user resume is honoured only after the recovery window has disarmed and
                    // its deadline has passed.
                    if (!recovery.armed && now >= recovery.deadlineMs) {
                        if (recovery.userRequested) {
                            recovery.userRequested = false;
                            wake = true;
                        }
                    }
                }
                // A wake reports a fixed 120000 ms gap, clears all evidence and continues without
                // pausing, so the next tick runs at once. lastTickMs is -1, so the measured-gap
                // check does not fire again for this sleep.
                if (wake) {
                    JSONObject resumed = new JSONObject().put("gap_ms", CoreObservations.nonNegative(120000L));
                    s.recordObservations(new JSONObject[] {CoreObservations.wrapNamed("Resumed", resumed)});
                    s.resetCount.set(0); s.timeoutCount.set(0); s.streamErrorCount.set(0); s.certErrorCount.set(0); s.attemptCount.set(0);
                    s.resolveFailCount.set(0); s.dialTracker.reset();
                    QuavitorVpnService.log("I", "Пробуждение: сеть получила время на восстановление, свидетельства сна сброшены");
                    lastTickMs = -1L; windowRx = -1L; windowTx = -1L; oneSidedStreak = 0;
                    zombieStreak = 0; zombieArmed = false;
                    continue;
                }
                if (s.isStale(epoch, generation)) break;

                // Endpoints refresh every 45 s; the epoch check after the call keeps this loop
                // from acting on a session that has been replaced.
                if (nowE - lastRefreshMs >= 45000L) {
                    s.refreshEndpoints();
                    if (epoch != s.currentEpoch || s.currentGeneration != generation) break;
                    lastRefreshMs = nowE;
                }

                if (tlsErrors > 0) {
                    long nowCert = SystemClock.elapsedRealtime();
                    // A refetch is tried at most once per 60 s; a negative lastCertRefetchAt means
                    // none was done yet.
                    if ((s.lastCertRefetchAt < 0L || nowCert - s.lastCertRefetchAt >= 60000L)
                            && s.refetchConfig("протух serverName (x509)", true)) {
                        s.lastCertRefetchAt = nowCert;
                        QuavitorVpnService.publishStatus("blocked");
                        QuavitorVpnService.log("W", "xray: несовпадение сертификата (" + tlsErrors + " стр.)"
                                + " на ступени " + s.rung + " — маскировка узла протухла, тянем свежий конфиг");
                        if (!s.pause(6000L)) break;
                        continue;
                    }
                    // When no refetch succeeded, the drained errors go back into the counter, so
                    // the next tick sees them again and retries after the 60 s spacing.
                    s.certErrorCount.addAndGet(tlsErrors);
                }

                // On a direct terminal without a manual rung, every tick refetches config and
                // holds. After 120000 ms since rungStartedAt, the ladder returns to rung 0; for
                // example, holding for 130 s triggers the return.
                if (s.onDirectTerminal && s.manualRung == null) {
                    QuavitorVpnService.publishStatus("blocked");
                    s.refetchConfig("лестница на прямом терминале, ступень " + s.rung, false);
                    long heldMs = SystemClock.elapsedRealtime() - s.rungStartedAt;
                    if (heldMs >= 120000L) {
                        QuavitorVpnService.log("W", "Ladder: прямой терминал держался " + heldMs
                                + "мс — возвращаемся на ступень 0");
                        QuavitorVpnService.switchRung(s, 0, epoch, generation, "истёк лимит прямого терминала");
                        if (!s.pause(20000L)) break;
                    } else if (!s.pause(6000L)) {
                        break;
                    }
                    continue;
                }

                // Observations collected for this tick's single core step.
                ArrayList<JSONObject> observations = new ArrayList<>();
                // A long gap since the previous tick means the supervisor slept; tell the core.
                if (lastTickMs > 0L) {
                    long gapMs = nowE - lastTickMs;
                    if (gapMs >= 120000L) {
                        JSONObject resumed = new JSONObject().put("gap_ms", CoreObservations.nonNegative(gapMs));
                        observations.add(CoreObservations.wrapNamed("Resumed", resumed));
                        QuavitorVpnService.log("I", "Супервизор проспал " + gapMs / 1000 + "с — говорю ядру, что улики устарели");
                    }
                }
                DialWindow window = s.dialTracker.drain(nowE);
                if (window.stalls > 0) {
                    // The entry host for the current rung is taken from entryHosts, then the
                    // single entryHost, then the placeholder "?".
                    String gate = kotlin.collections.CollectionsKt.getOrNull(s.entryHosts, s.rung);
                    if (gate == null) gate = s.entryHost;
                    if (gate == null) gate = "?";
                    QuavitorVpnService.log("W", "Новые соединения к узлу входа " + gate + ": " + window.stalls
                            + " из " + window.dials + " зависли без рукопожатия");
                }
                int resolveFails = s.resolveFailCount.getAndSet(0);
                JSONObject pulse = new JSONObject()
                        .put("attempts", CoreObservations.nonNegative(attempts))
                        .put("timeouts", CoreObservations.nonNegative(timeouts))
                        .put("resets", CoreObservations.nonNegative(resets))
                        .put("stream_errors", CoreObservations.nonNegative(streamErrors))
                        .put("resolve_fails", CoreObservations.nonNegative(resolveFails))
                        .put("dials", CoreObservations.nonNegative(window.dials))
                        .put("dial_stalls", CoreObservations.nonNegative(window.stalls));
                observations.add(CoreObservations.wrapNamed("Pulse", pulse));
                // The user traffic is split as rx growth and the rest of the total's growth,
                // clamped at zero; for example, deltaTotal 800 and deltaRx 500 give 500 and 300.
                if (deltaRx > 0L || deltaTotal > 0L) {
                    JSONObject tickUserTraffic = CoreObservations.userTrafficResult(deltaRx, Math.max(deltaTotal - deltaRx, 0L));
                    if (tickUserTraffic != null) observations.add(tickUserTraffic);
                }
                // Certificate errors also report the current rung as seen, whether or not a
                // refetch happened above.
                if (tlsErrors > 0) observations.add(CoreObservations.rungSeenResult(s.rung));
                ProbeVerdict tick;
                if (lightProbe) {
                    // Light mode thresholds: 5 resets or 15 stream errors in one tick mean
                    // CHANNEL_FAIL.
                    tick = (resets >= 5 || streamErrors >= 15) ? ProbeVerdict.CHANNEL_FAIL : ProbeVerdict.OK;
                } else {
                    QuavitorVpnService.ProbeRound probe = s.runProbeRound();
                    observations.addAll(probe.observations);
                    // Only on a failed channel probe does the uplink probe run, so the core can
                    // tell a reachable uplink from a timed-out one.
                    if (probe.verdict == ProbeVerdict.CHANNEL_FAIL) {
                        kotlin.Pair<Boolean, Long> uplink = s.probeUplink();
                        boolean reachable = uplink.getFirst();
                        long uplinkMs = uplink.getSecond();
                        observations.add(reachable ? CoreObservations.reachableResult(uplinkMs)
                                : CoreObservations.timeoutResult("Uplink", uplinkMs));
                    }
                    tick = probe.verdict;
                }
                // Probes take time, so the session may have been replaced meanwhile.
                if (epoch != s.currentEpoch || s.currentGeneration != generation) break;

                // Losing the connection during probes skips the core step and pause, and the next
                // tick starts at once.
                if (!s.isConnected()) {
                    lastTickMs = nowE;
                    continue;
                }

                QuavitorCore core = s.core;
                // With no core, decision is null and the rung is held.
                CoreDecision decision = core == null ? null : core.step(nowE, observations);
                if (Intrinsics.areEqual(decision == null ? null : decision.strategy, "Rebuild")) {
                    QuavitorVpnService.publishStatus("blocked");
                    // A successful rebuild waits 20 s, a failed one 6 s.
                    if (!s.pause(s.rebuildPath(decision, epoch, generation) ? 20000L : 6000L)) break;
                    lastTickMs = nowE;
                    continue;
                }

                // A manual rung choice disables automatic selection.
                Integer manual = s.manualRung;
                if (manual != null) {
                    // The switch happens only for an index in [0, rungCount) that differs from the
                    // current rung and is not already switching; the phase becomes null on success
                    // or "failed" otherwise.
                    if (kotlin.ranges.RangesKt.until(0, s.rungCount).contains(manual)
                            && manual.intValue() != s.rung && !Intrinsics.areEqual(s.manualPhase, "switching")) {
                        QuavitorVpnService.log("I", "Ручной выбор: перехожу на вариант " + manual + " и остаюсь на нём — авто-подбор выключен");
                        s.manualPhase = QuavitorVpnService.switchRung(s, manual, epoch, generation, "ручной выбор варианта") ? null : "failed";
                    }
                    // In manual mode health is only published, never acted on, and every such tick
                    // pauses 45 s.
                    boolean settledOnRung = (tick == ProbeVerdict.OK)
                            || (decision != null && decision.trafficAlive);
                    if (settledOnRung) QuavitorVpnService.Companion.markHealthy(s);
                    QuavitorVpnService.publishStatus(settledOnRung ? "ok" : "blocked");
                    if (!s.pause(45000L)) break;
                    lastTickMs = nowE;
                    continue;
                }

                // A bypass rebuild restarts the same rung rather than moving to another.
                if (s.needsBypassRebuild(decision)) {
                    QuavitorVpnService.restartRung(s, s.rung, epoch, generation, "перестраиваю путь под обход");
                    if (!s.pause(20000L)) break;
                    lastTickMs = nowE;
                    continue;
                }
                if (epoch != s.currentEpoch || s.currentGeneration != generation) break;
                // okSinceAt is set on the first OK after it was cleared, which happens when a rung
                // is (re)started.
                if (tick == ProbeVerdict.OK && s.okSinceAt <= 0L) {
                    s.okSinceAt = SystemClock.elapsedRealtime();
                }
                if (tick == ProbeVerdict.DNS_ONLY) {
                    QuavitorVpnService.noteSwitch(SwitchNoteKind.DNS, 0L, 0L);
                }

                boolean moveRequested = Intrinsics.areEqual(decision == null ? null : decision.strategy, "SwitchTo");
                boolean ladderExhausted = Intrinsics.areEqual(decision == null ? null : decision.strategy, "GiveUp");
                if (decision != null && decision.trafficAlive && tick != ProbeVerdict.OK
                        && !moveRequested) {
                    QuavitorVpnService.log("I", "Проба провалилась, но пользовательский трафик идёт — ядро держит ступень " + s.rung);
                }
                // A PlannedReturn SwitchTo is not a departure; it is handled in the holding branch
                // below. A GiveUp takes the departing path, which keeps the rung and refetches.
                boolean leaving = (moveRequested || ladderExhausted)
                        && !Intrinsics.areEqual(decision == null ? null : decision.switchReason, "PlannedReturn");
                // Even with no decision, the tick falls into the holding branch, because leaving
                // is false.
                if (decision == null) {
                    QuavitorVpnService.log("W", "Ядро молчит — держу ступень " + s.rung + " до следующего тика");
                }

                // Health is marked on a passing probe, live user traffic, or a core state of
                // "Clean", even when the core is about to move.
                if (tick == ProbeVerdict.OK || (decision != null && decision.trafficAlive)
                        || Intrinsics.areEqual(decision == null ? null : decision.publicState, "Clean")) {
                    QuavitorVpnService.Companion.markHealthy(s);
                }

                // Wall-clock time is recorded for any SwitchTo, including a planned return.
                if (moveRequested) QuavitorVpnService.lastSwitchAtMs = System.currentTimeMillis();

                // Holding branch: the core did not ask to leave, or asked for a planned return.
                if (!leaving) {
                    // reportedRung follows pendingRung; a negative pendingRung leaves it
                    // unchanged.
                    int rung = (s.pendingRung >= 0) ? s.pendingRung : -1;
                    if (rung >= 0 && rung != s.reportedRung) {
                        s.reportedRung = rung;
                    }

                    boolean screenOn = s.isScreenOn();
                    JSONObject volumeMeasured = null;
                    boolean volumeStall = false;
                    // One-sided detection needs both direction counters; with fewer than 4 stat
                    // entries it is skipped.
                    if (traffic != null && traffic.rx >= 0L && traffic.tx >= 0L) {
                        boolean peerAlive = false;
                        // The first sample after a reset only seeds windowRx and windowTx.
                        if (windowRx >= 0L && windowTx >= 0L) {
                            long rxDelta = Math.max(traffic.rx - windowRx, 0L);
                            long txDelta = Math.max(traffic.tx - windowTx, 0L);
                            boolean rxActive = rxDelta > 0L;
                            boolean txActive = txDelta > 0L;
                            peerAlive = rxActive || txActive;
                            // Both directions active resets the streak. Screen-on ticks that are
                            // one-sided or have one active side add to it. Idle ticks leave it
                            // unchanged.
                            if (!LinkPulseKt.isOneSided(rxDelta, txDelta) || !screenOn) {
                                if (rxActive && txActive) {
                                    oneSidedStreak = 0;
                                } else if ((rxActive || txActive) && screenOn) {
                                    oneSidedStreak++;
                                }
                            } else {
                                oneSidedStreak++;
                            }
                        }
                        windowRx = traffic.rx;
                        windowTx = traffic.tx;
                        // With the screen off, any streak is cleared, because one-sided sleep
                        // traffic does not count as a freeze.
                        if (!screenOn && oneSidedStreak > 0) {
                            QuavitorVpnService.log("I", "Экран погашен: односторонний трафик для сна — норма, счётчик заморозки сброшен");
                            oneSidedStreak = 0;
                        }
                        // A freeze check needs the screen on, some movement this tick, and at
                        // least two one-sided ticks.
                        if (screenOn && peerAlive && oneSidedStreak >= 2) {
                            long nowMs = SystemClock.elapsedRealtime();
                            // Inside the probe interval no new probe runs. One or two inconclusive
                            // probes block a stall. Otherwise a streak of 3 or more is a stall if
                            // no probe ever passed or the last pass was 600000 ms or more ago.
                            if (volumeProbeUntil >= 0L && nowMs < volumeProbeUntil) {
                                // Between volume probes a freeze is confirmed by the tick counter alone.
                                if (inconclusiveVolume != 0 && inconclusiveVolume < 3) {
                                    volumeStall = false;
                                } else if (oneSidedStreak >= 3) {
                                    if (lastVolumeOkMs < 0L) {
                                        volumeStall = true;
                                    } else {
                                        long sinceOkMs = nowMs - lastVolumeOkMs;
                                        if (sinceOkMs >= 600000L) {
                                            volumeStall = true;
                                        } else {
                                            if (oneSidedStreak == 3) {
                                                QuavitorVpnService.log("I", "Односторонний трафик " + oneSidedStreak + " тик(ов), но объёмная проба " + sinceOkMs + "мс назад прошла — freeze не объявляем");
                                            }
                                            volumeStall = false;
                                        }
                                    }
                                } else {
                                    volumeStall = false;
                                }
                            } else {
                                QuavitorVpnService.log("W", "Односторонний трафик " + oneSidedStreak + " тик(ов) (rx=" + traffic.rx + " tx=" + traffic.tx
                                        + ") — проверяем объёмной пробой");
                                long probeStartElapsedMs = SystemClock.elapsedRealtime();
                                QuavitorVpnService.VolumeVerdict volumeVerdict = s.runVolumeProbe();
                                long probeEndElapsedMs = SystemClock.elapsedRealtime();
                                // Only a conclusive probe is reported: 49152 bytes when good, 0
                                // when stalled, plus the probe's duration.
                                if (volumeVerdict != QuavitorVpnService.VolumeVerdict.INCONCLUSIVE) {
                                    boolean good = volumeVerdict == QuavitorVpnService.VolumeVerdict.GOOD;
                                    volumeMeasured = CoreObservations.volumeProbeResult(
                                            good,
                                            good ? 49152L : 0L,
                                            probeEndElapsedMs - probeStartElapsedMs);
                                }
                                switch (volumeVerdict) {
                                    case GOOD:
                                        // A passing probe suppresses new probes for 10 min and
                                        // clears the streak.
                                        volumeProbeUntil = probeEndElapsedMs + 600000L;
                                        lastVolumeOkMs = probeEndElapsedMs;
                                        inconclusiveVolume = 0;
                                        volumeStall = false;
                                        oneSidedStreak = 0;
                                        break;
                                    case STALL:
                                        // A stall keeps the streak, so the following ticks inside
                                        // the interval still count toward a freeze.
                                        volumeProbeUntil = probeEndElapsedMs + 600000L;
                                        inconclusiveVolume = 0;
                                        volumeStall = true;
                                        break;
                                    case INCONCLUSIVE:
                                        inconclusiveVolume++;
                                        boolean probeUnusable = inconclusiveVolume >= 3;
                                        if (inconclusiveVolume == 3) QuavitorVpnService.log("W", "Объёмная проба неинформативна " + inconclusiveVolume + " раз(а) подряд — считаем её неработоспособной: freeze снова подтверждается по счётчику тиков, интервал проб возвращён к 600000мс");
                                        // The first two inconclusive probes retry after 60 s and
                                        // the third waits 600 s. From then on inconclusiveVolume
                                        // is 3 or more, so the tick counter alone confirms a
                                        // freeze between probes.
                                        volumeProbeUntil = probeEndElapsedMs + (probeUnusable ? 600000L : 60000L);
                                        volumeStall = false;
                                        break;
                                    default:
                                        volumeStall = false;
                                        break;
                                }
                            }
                        }
                    }

                    // A measured volume result goes to the core before anything else this tick.
                    if (volumeMeasured != null) {
                        // A separate core step carries only the volume result, stamped with the
                        // current time, so the core can name a target before the zombie and local
                        // checks run.
                        QuavitorCore volumeCore = s.core;
                        CoreDecision volumeDecision = volumeCore == null ? null
                                : volumeCore.step(SystemClock.elapsedRealtime(),
                                        kotlin.collections.CollectionsKt.listOf(volumeMeasured));
                        Number volumeSwitchTo = volumeDecision == null ? null
                                : Intrinsics.areEqual(volumeDecision.strategy, "SwitchTo") ? volumeDecision.switchTo : null;
                        if (volumeStall || volumeSwitchTo != null) {
                            QuavitorVpnService.publishStatus(volumeDecision == null ? "blocked" : volumeDecision.getVerdict());
                            QuavitorVpnService.updateBackoff(pendingReturnElapsed, backoffMs);
                            QuavitorVpnService.recordDecision(volumeDecision);
                            QuavitorVpnService.log("W", "Объём не проходит на ступени " + s.rung + ": " + QuavitorVpnService.describe(volumeDecision));
                            // The second argument is false only for a planned return, matching the
                            // resolution used in the departure path.
                            Integer target = (volumeSwitchTo == null) ? null
                                    : s.resolveRung(volumeSwitchTo.intValue(), !Intrinsics.areEqual(volumeDecision.switchReason, "PlannedReturn"));
                            // Before switching, the old rung is penalised with backoffMs, dropped
                            // from healthyRungs, and its key is compared with lastFailKey. A
                            // repeat increments failKeyRepeats; a new key starts it at 1. If the
                            // switch fails, the old rung is switched back.
                            if (target != null && kotlin.ranges.RangesKt.until(0, s.rungCount).contains(target) && target.intValue() != s.rung) {
                                int from = s.rung;
                                s.penalizeRung(from, backoffMs.element);
                                s.healthyRungs.remove(from);
                                JSONObject config = s.currentConfig();
                                String key = config != null ? s.rungKey(config, from) : null;
                                if (key != null && key.equals(s.lastFailKey)) s.failKeyRepeats++;
                                else { s.lastFailKey = key; s.failKeyRepeats = 1; }
                                boolean advanced = QuavitorVpnService.switchRung(s, target, epoch, generation, "объём не проходит");
                                if (!advanced) {
                                    QuavitorVpnService.switchRung(s, from, epoch, generation, "переход по объёму не поднялся");
                                }
                            } else {
                                QuavitorVpnService.log("W", "Объём не проходит, но ядро пока не назвало запасной вариант — жду его решения. Перезапуск той же ступени только сбросил бы отсчёт и улику потеряли бы снова");
                                // No new volume probe runs for the next 25 s, so the core gets
                                // another tick to name a target.
                                volumeProbeUntil = SystemClock.elapsedRealtime() + 25000L;
                            }
                            if (!s.pause(20000L)) break;
                            // The new or current rung starts with a fresh one-sided window.
                            oneSidedStreak = 0; windowRx = -1L; windowTx = -1L;
                            lastTickMs = nowE;
                            continue;
                        }
                    }

                    // Zombie tunnel: the channel probe keeps failing while the TUN total does not move.
                    if (total >= 0) {
                        // The check arms only after the total has changed once, so a tunnel that
                        // never moved bytes is not flagged. Any movement also clears the streak.
                        if (lastZombieTotal >= 0 && total != lastZombieTotal) {
                            zombieStreak = 0;
                            zombieArmed = true;
                        } else if (zombieArmed && lastZombieTotal >= 0 && screenOn
                                && tick == ProbeVerdict.CHANNEL_FAIL
                                && (decision == null || !decision.trafficAlive)) {
                            zombieStreak++;
                        } else {
                            zombieStreak = 0;
                        }
                        lastZombieTotal = total;
                    }
                    // Four consecutive stuck ticks restart the process at the same rung; whether
                    // or not that succeeds, the evidence is cleared after a 6 s pause.
                    if (zombieStreak >= 4) {
                        QuavitorVpnService.log("W", "Zombie tunnel suspected: channel probe failed and "
                                + "TUN moved 0 bytes for " + zombieStreak + " checks "
                                + "with the screen on — restarting xray");
                        QuavitorVpnService.publishStatus("unstable");
                        if (!QuavitorVpnService.restartRung(s, s.rung, epoch, generation, "зомби-туннель: 0 байт при включённом экране")) {
                            QuavitorVpnService.log("W", "Zombie recovery failed to respawn xray at rung " + s.rung);
                        }
                        if (!s.pause(6000L)) break;
                        zombieStreak = 0; zombieArmed = false;
                        lastTickMs = nowE;
                        continue;
                    }

                    // break localStep skips the rest of the holding branch but still records
                    // lastTickMs. An unlabelled break inside the block ends the whole supervisor
                    // loop, as the pause checks do.
                    localStep:
                    {
                        // While the local outbound is active, it is probed every 5 min after a
                        // pass. A failure counts only if no local traffic was seen in the last
                        // 300000 ms; counted failures retry after 1 min, and two in a row reroute
                        // its domains into the tunnel.
                        if (s.localOutboundEnabled) {
                            long wall = System.currentTimeMillis();
                            if (s.localOutboundActive) {
                                if (nextLocalProbeMs < 0L || wall >= nextLocalProbeMs) {
                                    JSONObject localConfig = s.currentConfig();
                                    // A config without a local outbound turns the feature off for
                                    // this service.
                                    if (localConfig == null || !QuavitorVpnService.hasLocalOutbound(localConfig)) {
                                        s.localOutboundEnabled = false;
                                    } else {
                                        QuavitorVpnService.NolocProbe localProbe = s.probeLocalOutbound(localConfig);
                                        s.reportLocalProbe(localProbe.detail, localProbe.ok);
                                        if (localProbe.ok) {
                                            nextLocalProbeMs = wall + 300000L;
                                            localProbeFails = 0;
                                        } else if (s.lastLocalTrafficAt <= 0L || wall - s.lastLocalTrafficAt >= 300000L) {
                                            localProbeFails++;
                                            nextLocalProbeMs = wall + 60000L;
                                            if (localProbeFails >= 2) {
                                                QuavitorVpnService.log("W", "Локальный выпуск не отвечает " + localProbeFails + " проверки подряд — увожу его домены в общий туннель");
                                                if (s.rerouteLocalOutbound(s.rung, epoch, generation, "локальный выпуск недоступен", false)) {
                                                    // A local outbound that fails soon after returning backs off the next return check.
                                                    boolean shortStint = lastLocalReturnMs > 0L
                                                            && wall - lastLocalReturnMs < 900000L;
                                                    localRecheckBackoffMs = shortStint
                                                            ? Math.min(localRecheckBackoffMs * 2, 3600000L)
                                                            : 600000L;
                                                    if (shortStint) QuavitorVpnService.log("W", "Локальный выпуск лёг сразу после возврата — следующая проверка возврата не раньше чем через " + (localRecheckBackoffMs / 60000) + " мин");
                                                    nextLocalRecheckMs = wall + localRecheckBackoffMs;
                                                    localProbeFails = 0;
                                                    localRecheckPasses = 0;
                                                }
                                            }
                                        } else {
                                            QuavitorVpnService.log("I", "Проба локального выпуска провалена, но в логе есть свежий googlevideo-трафик — провал не засчитан");
                                            nextLocalProbeMs = wall + 300000L;
                                            localProbeFails = 0;
                                        }
                                    }
                                    if (!s.pause(45000L)) break;
                                    break localStep;
                                }
                            } else if (nextLocalRecheckMs > 0L && wall >= nextLocalRecheckMs) {
                                nextLocalRecheckMs = wall + ((localRecheckPasses > 0) ? 600000L : localRecheckBackoffMs);
                                if (s.checkLocalOutbound()) {
                                    localRecheckPasses++;
                                } else {
                                    localRecheckPasses = 0;
                                }
                                if (localRecheckPasses >= 3) {
                                    lastLocalReturnMs = System.currentTimeMillis();
                                    nextLocalProbeMs = lastLocalReturnMs + 60000L;
                                    if (s.rerouteLocalOutbound(s.rung, epoch, generation, "возврат локального выпуска", true)) {
                                        QuavitorVpnService.log("I", "Локальный выпуск снова отвечает — возвращаю YouTube на него");
                                    } else {
                                        // A failed return waits a full backoff before the next
                                        // recheck.
                                        nextLocalRecheckMs = System.currentTimeMillis() + localRecheckBackoffMs;
                                    }
                                    localRecheckPasses = 0;
                                }
                                if (!s.pause(45000L)) break;
                                break localStep;
                            }
                        }

                        Integer planned = null;
                        // A planned return switches to the resolved rung, then pauses 20 s and
                        // stamps pendingReturnElapsed. If the target is out of range or the switch
                        // fails, the current rung is committed instead.
                        if (decision != null && Intrinsics.areEqual(decision.switchReason, "PlannedReturn")) {
                            Number candidate = decision.switchTo;
                            if (candidate != null) {
                                planned = s.resolveRung(candidate.intValue(), false);
                            }
                        }
                        if (planned != null && kotlin.ranges.RangesKt.until(0, s.rungCount).contains(planned)) {
                            if (planned.intValue() != s.rung) {
                                QuavitorVpnService.log("I", "Ladder: ядро возвращает вверх на ступень " + planned + " — канал чист и цель измерена живой два скана подряд");
                                QuavitorVpnService.recordDecision(decision);
                                if (QuavitorVpnService.switchRung(s, planned, epoch, generation, "плановый возврат вверх")) {
                                    pendingReturnElapsed.element = SystemClock.elapsedRealtime();
                                    if (!s.pause(20000L)) break;
                                    break localStep;
                                }
                                QuavitorVpnService.log("W", "Ladder: возврат на ступень " + planned + " не удался");
                            }
                        }
                        // Reaching here commits the current rung and marks it healthy on every
                        // holding tick.
                        s.commitRung();
                        s.healthyRungs.add(s.rung);
                        // The clean-channel confirmation is logged once for the service, until
                        // cleanConfirmed is cleared.
                        if (!s.cleanConfirmed && decision != null && Intrinsics.areEqual(decision.publicState, "Clean")) {
                            s.cleanConfirmed = true;
                            QuavitorVpnService.log("I", "Ladder: ядро подтвердило чистый канал на ступени " + s.rung + " ("
                                    + (s.rungSignature != null ? s.rungSignature : "без подписи") + ")");
                        }
                        QuavitorVpnService.publishStatus(decision != null ? decision.getVerdict() : "ok");
                        if (!s.pause(45000L)) break;
                    }
                    lastTickMs = nowE;
                    continue;
                }

                // Departure path: the core asked to switch (other than a planned return) or gave
                // up.
                if (total >= 0) lastZombieTotal = total;
                // updateBackoff runs before penalizeRung so the penalty uses the updated
                // backoffMs.
                QuavitorVpnService.updateBackoff(pendingReturnElapsed, backoffMs);
                QuavitorVpnService.recordDecision(decision);
                QuavitorVpnService.publishStatus(decision != null ? decision.getVerdict() : "unstable");
                QuavitorVpnService.log("I", "Ядро уводит со ступени " + s.rung + "/" + s.rungCount + ": " + QuavitorVpnService.describe(decision)
                        + " (posts=" + streamErrors + " resets=" + resets + " timeouts=" + timeouts + " attempts=" + attempts
                        + ", трафик " + (decision != null && decision.trafficAlive ? "идёт" : "стоит") + ")");
                final Integer destination = (decision != null && decision.switchTo != null)
                        ? s.resolveRung(decision.switchTo.intValue(), !Intrinsics.areEqual(decision.switchReason, "PlannedReturn")) : null;
                if (epoch != s.currentEpoch || s.currentGeneration != generation) break;
                // break switchMade skips to the evidence reset after the block.
                switchMade:
                {
                    // A move needs a resolved destination in [0, rungCount) that differs from the
                    // current rung. It penalises and unmarks the old rung and tracks repeated
                    // failure keys as in the volume path.
                    if (moveRequested && destination != null && kotlin.ranges.RangesKt.until(0, s.rungCount).contains(destination)
                            && destination.intValue() != s.rung) {
                        int from = s.rung;
                        s.penalizeRung(from, backoffMs.element);
                        s.healthyRungs.remove(from);
                        JSONObject config = s.currentConfig();
                        String key = config != null ? s.rungKey(config, from) : null;
                        if (key != null && key.equals(s.lastFailKey)) s.failKeyRepeats++;
                        else { s.lastFailKey = key; s.failKeyRepeats = 1; }
                        if (QuavitorVpnService.switchRung(s, destination, epoch, generation, "ядро: " + QuavitorVpnService.describe(decision))) {
                            if (!s.pause(20000L)) break;
                            // Clearing the baselines makes the first tick on the new rung seed
                            // them rather than count bytes across the switch.
                            lastWarmTotal = -1L; lastWarmRx = -1L;
                            break switchMade;
                        }
                        QuavitorVpnService.log("W", "Переход на ступень " + destination + " не поднялся, возвращаю " + from);
                        // A failed switch returns to the rung that was left and waits only 6 s.
                        QuavitorVpnService.switchRung(s, from, epoch, generation, "эскалация не поднялась");
                        if (!s.pause(6000L)) break;
                        break switchMade;
                    }
                    // GiveUp keeps the tunnel on the current rung and refetches config.
                    if (ladderExhausted) {
                        QuavitorVpnService.log("W", "Ядро: варианты кончились (" + QuavitorVpnService.describe(decision) + ") — остаюсь на ступени " + s.rung + "/" + s.rungCount + ", туннель не рву");
                        s.refetchConfig("варианты лестницы исчерпаны", false);
                    }
                    // Also reached when a SwitchTo has no usable destination, so the rung is kept.
                    if (!s.pause(6000L)) break;
                }
                // Any departure clears the one-sided and zombie evidence gathered on the old rung.
                windowRx = -1L; windowTx = -1L; oneSidedStreak = 0;
                zombieStreak = 0; zombieArmed = false;
                lastTickMs = nowE;
            }
            QuavitorVpnService.log("I", "Ladder supervisor exited (epoch=" + epoch + ")");
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable pass through run's signature. The
     * RuntimeException return type only lets callers write throw rethrow(...); the method itself
     * never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
