/*
 * Second stage of the ordering used to rank hotspot candidates. It defers to the wrapped
 * rank-descending comparator, and only when that returns 0 does it break the tie by interface name
 * using Kotlin's null-aware compareValues.
 */
package com.quavitor.vpn;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LanShare$detectPrefixes$$inlined$thenBy$1<T> implements Comparator {
    public final LanShare$detectPrefixes$$inlined$compareByDescending$1 previous;

    public LanShare$detectPrefixes$$inlined$thenBy$1(LanShare$detectPrefixes$$inlined$compareByDescending$1 previous) {
        this.previous = previous;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        int previousCompare = this.previous.compare(lhs, rhs);
        return previousCompare != 0 ? previousCompare : ComparisonsKt.compareValues(((LanShare.Candidate) lhs).prefix.ifaceName, ((LanShare.Candidate) rhs).prefix.ifaceName);
    }
}
