package com.quavitor.vpn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ladder of rungs. Each rung is a list of config keys, and a rung's verdict is
 * derived from the verdicts recorded for its keys ([verdictOf]).
 */
public final class RungMap {
    /**
     * Rung i is the key list at index i; ranks and verdictOf use the same indices.
     */
    public final ArrayList rungs;

    /** Verdict per config key; starts as an empty map. */
    public Object verdicts;

    /** Per-index verdicts consulted before a rung's keys are evaluated. */
    public final HashMap verdictCache;

    /** One slot per rung. */
    public final int[] ranks;

    /** Structure tag; empty until set. */
    public String tag;

    /**
     * The ranks array is sized once here, so adding rungs to the list later leaves those rungs
     * without a slot.
     */
    public RungMap(ArrayList rungs) {
        this.rungs = rungs;
        verdicts = kotlin.collections.MapsKt.emptyMap();
        verdictCache = new HashMap<>();
        ranks = new int[rungs.size()];
        tag = "";
    }

    /** The lowest rung index whose verdict is [ScanVerdict.Ok] and that [probe] accepts, or null. */
    public final Integer firstGreen(kotlin.jvm.functions.Function1 probe) {
        // The first index passing both checks wins, so a later green rung is never reached.
        Iterator iterator = kotlin.collections.CollectionsKt.getIndices(rungs).iterator();
        while (iterator.hasNext()) {
            Object index = iterator.next();
            int i = ((Number) index).intValue();
            if (verdictOf(i) instanceof ScanVerdict.Ok && (Boolean) probe.invoke(i)) {
                return (Integer) index;
            }
        }
        return null;
    }

    /** Indices of the rungs whose verdict is [ScanVerdict.Realcert]. */
    public final ArrayList realcertIndexes() {
        ArrayList list = new ArrayList<>();
        Iterator iterator = kotlin.collections.CollectionsKt.getIndices(rungs).iterator();
        while (iterator.hasNext()) {
            Object index = iterator.next();
            if (verdictOf(((Number) index).intValue()) instanceof ScanVerdict.Realcert) {
                list.add(index);
            }
        }
        return list;
    }

    /**
     * The verdict of rung [index]. Keys without a verdict count as Timeout; two Ok
     * verdicts combine to the larger time, otherwise the verdict with the higher
     * code wins. Returns Timeout for an index past the last rung.
     */
    public final ScanVerdict verdictOf(int index) {
        // A cached entry short-circuits evaluation entirely, even if the key verdicts have changed
        // since.
        ScanVerdict cached = (ScanVerdict) verdictCache.get(index);
        if (cached != null) {
            return cached;
        }
        // A null list, as for an index with no rung, falls through to Timeout.
        List keys = (List) kotlin.collections.CollectionsKt.getOrNull(rungs, index);
        ScanVerdict fallback = ScanVerdict.Timeout.INSTANCE;
        if (keys != null) {
            // Stays null only when the rung has no keys, so an empty rung also reports Timeout.
            ScanVerdict floor = null;
            for (String key : (List<String>) keys) {
                ScanVerdict verdict = (ScanVerdict) ((Map) verdicts).get(key);
                if (verdict == null) {
                    verdict = fallback;
                }
                if (floor != null) {
                    // Ok(120) and Ok(300) combine to Ok(300), the slowest key.
                    if (floor instanceof ScanVerdict.Ok && verdict instanceof ScanVerdict.Ok) {
                        floor = new ScanVerdict.Ok(Math.max(((ScanVerdict.Ok) floor).ms,
                                ((ScanVerdict.Ok) verdict).ms));
                        continue;
                    }
                    // On equal codes the earlier verdict is kept.
                    if (floor.code() >= verdict.code()) {
                        continue;
                    }
                }
                floor = verdict;
            }
            if (floor != null) {
                return floor;
            }
        }
        return fallback;
    }
}
