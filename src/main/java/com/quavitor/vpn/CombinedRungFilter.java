package com.quavitor.vpn;

/** Accepts a rung index only when both wrapped predicates accept it. */
final class CombinedRungFilter extends w1.d_2 implements v1.l_2 {
    public final v1.l_2 rungFilter;
    public final w1.d_2 scanFilter;

    /**
     * Any rungFilter that is not the preflight start-rung predicate fails later with
     * ClassCastException in c.
     */
    public CombinedRungFilter(v1.l_2 rungFilter, v1.l_2 scanFilter) {
        super(1);
        this.rungFilter = rungFilter;
        this.scanFilter = (w1.d_2) scanFilter;
    }

    @Override
    public final Object c(Object obj) {
        int intValue = ((Number) obj).intValue();
        Integer it = intValue;
        // The scan filter runs only when the rung filter accepts the index.
        return ((Boolean) ((QuavitorVpnService$preflightStartRung$rung$1) rungFilter).c(it)).booleanValue()
                && ((Boolean) ((v1.l_2) scanFilter).c(intValue)).booleanValue();
    }
}
