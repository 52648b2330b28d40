package com.quavitor.vpn;

/** Accepts a rung index only when both wrapped predicates accept it. */
final class CombinedRungFilter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final kotlin.jvm.functions.Function1 rungFilter;
    public final kotlin.jvm.internal.Lambda scanFilter;

    /**
     * Any rungFilter that is not the preflight start-rung predicate fails later with
     * ClassCastException in invoke.
     */
    public CombinedRungFilter(kotlin.jvm.functions.Function1 rungFilter, kotlin.jvm.functions.Function1 scanFilter) {
        super(1);
        this.rungFilter = rungFilter;
        this.scanFilter = (kotlin.jvm.internal.Lambda) scanFilter;
    }

    @Override
    public final Object invoke(Object obj) {
        int index = ((Number) obj).intValue();
        // The scan filter runs only when the rung filter accepts the index.
        return ((QuavitorVpnService$preflightStartRung$rung$1) rungFilter).invoke(index)
                && ((Boolean) ((kotlin.jvm.functions.Function1) scanFilter).invoke(index)).booleanValue();
    }
}
