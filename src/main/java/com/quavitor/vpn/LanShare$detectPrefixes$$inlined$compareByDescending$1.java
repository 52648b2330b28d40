package com.quavitor.vpn;

import java.util.Comparator;

import l0.h0_2;

/**
 * Passes rhs before lhs, the reverse of the tie-breakers, so higher rank sorts first.
 */
public final class LanShare$detectPrefixes$$inlined$compareByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) {
        return h0_2.c(((LanShare.Candidate) rhs).rank, ((LanShare.Candidate) lhs).rank);
    }
}
