/*
 * Arity-one lambda that turns a Map.Entry with String key and value into the text "key → value";
 * the shared instance holds no state, so it can be reused.
 */
package com.quavitor.vpn;

import java.util.Map;

/** Formats a map entry as a `key → value` line. */
final class RealcertEntryFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final RealcertEntryFormatter instance = new RealcertEntryFormatter(1);

    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return ((String) entry.getKey()) + " → " + ((String) entry.getValue());
    }

    public RealcertEntryFormatter(int arity) {
        super(arity);
    }
}
