/*
 * Third stage of the same ordering. It runs the interface-name comparator first and, only on a tie
 * there, compares the candidates' host address strings, so equal rank and interface still give a
 * fixed order.
 */
package com.quavitor.vpn;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LanShare$detectPrefixes$$inlined$thenBy$2<T> implements Comparator {
    public final LanShare$detectPrefixes$$inlined$thenBy$1 previous;

    public LanShare$detectPrefixes$$inlined$thenBy$2(LanShare$detectPrefixes$$inlined$thenBy$1 previous) {
        this.previous = previous;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        int previousCompare = this.previous.compare(lhs, rhs);
        return previousCompare != 0 ? previousCompare : ComparisonsKt.compareValues(((LanShare.Candidate) lhs).prefix.host, ((LanShare.Candidate) rhs).prefix.host);
    }
}
