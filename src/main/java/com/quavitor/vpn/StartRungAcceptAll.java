/*
 * Rung-index predicate that returns true for every input; a non-Number argument still throws
 * ClassCastException.
 */
package com.quavitor.vpn;

/** Predicate that accepts every rung index. */
final class StartRungAcceptAll extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    @Override
    public final Object invoke(Object obj) {
        ((Number) obj).intValue();
        return true;
    }

    protected StartRungAcceptAll() {
        super(1);
    }
}
