/*
 * Holds one endpoint to probe as an immutable value: a host, port and SNI name, plus an optional
 * alias list, with field-wise equality and hashing.
 */
package com.quavitor.vpn;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScanEndpoint {
    public final String host;
    public final int port;
    public final String sni;
    public final List aliases;

    public ScanEndpoint(String host, int port, String sni, List aliases) {
        // Only host and sni are checked for null. aliases may be null, and hashCode maps a null
        // list to 0.
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(sni, "sni");
        this.host = host;
        this.port = port;
        this.sni = sni;
        this.aliases = aliases;
    }

    /** Ключ вида host:port@sni. */
    public final String key() {
        return host + ":" + port + "@" + sni;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScanEndpoint)) {
            return false;
        }
        ScanEndpoint endpoint = (ScanEndpoint) o;
        if (!Intrinsics.areEqual(host, endpoint.host)) {
            return false;
        }
        if (port != endpoint.port) {
            return false;
        }
        if (!Intrinsics.areEqual(sni, endpoint.sni)) {
            return false;
        }
        // Unlike key(), equality also compares the alias lists.
        if (!Intrinsics.areEqual(aliases, endpoint.aliases)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with multiplier 31 in the same order equals checks them, which
        // keeps the hash consistent with equality.
        int result = host.hashCode() * 31;
        result = (Integer.hashCode(port) + result) * 31;
        result = (sni.hashCode() + result) * 31;
        return (aliases == null ? 0 : aliases.hashCode()) + result;
    }

    @Override
    public final String toString() {
        return "ScanEndpoint(host=" + host + ", port=" + port + ", sni=" + sni + ", aliases=" + aliases + ")";
    }
}
