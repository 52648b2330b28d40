package com.quavitor.vpn;

/** Predicate that accepts every rung index. */
final class StartRungAcceptAll1 extends w1.d_2 implements v1.l_2 {
    /**
     * The intValue call makes a non-Number argument fail with ClassCastException.
     */
    @Override
    public final Object c(Object obj) {
        ((Number) obj).intValue();
        return true;
    }

    protected StartRungAcceptAll1() {
        super(0);
    }
}
