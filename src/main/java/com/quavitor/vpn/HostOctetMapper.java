/*
 * Turns an index into the held byte array into that byte's unsigned decimal text, for joining IPv4
 * octets.
 */
package com.quavitor.vpn;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HostOctetMapper extends Lambda implements Function1 {
    public final byte[] bytes;

    public HostOctetMapper(byte[] bytes) {
        super(1);
        this.bytes = bytes;
    }

    @Override
    public final Object invoke(Object index) {
        // The mask turns a signed byte such as -64 into 192.
        return String.valueOf(this.bytes[((Number) index).intValue()] & 255);
    }
}
