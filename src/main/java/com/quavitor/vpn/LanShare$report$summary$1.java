/*
 * Stateless one-argument function, shared through INSTANCE, that turns a Candidate into its
 * prefix's text form for the summary's list of subnets.
 */
package com.quavitor.vpn;

final class LanShare$report$summary$1 extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final LanShare$report$summary$1 INSTANCE = new LanShare$report$summary$1(1);

    public LanShare$report$summary$1(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object o) {
        LanShare.Candidate it = (LanShare.Candidate) o;
        return it.prefix.toString();
    }
}
