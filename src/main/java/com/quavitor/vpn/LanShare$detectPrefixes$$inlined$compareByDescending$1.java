/*
 * Orders Candidate objects by rank from highest to lowest, by comparing the right operand's rank
 * against the left one's.
 */
package com.quavitor.vpn;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LanShare$detectPrefixes$$inlined$compareByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        return ComparisonsKt.compareValues(((LanShare.Candidate) rhs).rank, ((LanShare.Candidate) lhs).rank);
    }
}
