package com.quavitor.vpn;

/**
 * Switches to the rung the user pinned (setManualRung), on the "manual-rung" thread. A newer pin
 * (a moved manualGeneration) supersedes it; a rung outside 0 until rungCount changes no rung and
 * ends "failed", as a failed switch does.
 */
public final class ManualRungSwitcher implements Runnable {
    public final QuavitorVpnService service;
    public final int pinned;
    public final int generation;
    public final int currentRung;
    public final int rungCount;

    public ManualRungSwitcher(QuavitorVpnService service, int pinned, int generation, int currentRung, int rungCount) {
        this.service = service;
        this.pinned = pinned;
        this.generation = generation;
        this.currentRung = currentRung;
        this.rungCount = rungCount;
    }

    @Override
    public void run() {
        QuavitorVpnService s = service;
        if (s.manualGeneration.get() != generation) return;
        boolean ok = pinned >= 0 && pinned < rungCount && (pinned == currentRung
                || QuavitorVpnService.switchRung(s, pinned, s.currentEpoch, s.currentGeneration, "ручной выбор варианта"));
        // Only the newest pin reports its outcome.
        if (s.manualGeneration.get() == generation) s.manualPhase = ok ? null : "failed";
    }
}
