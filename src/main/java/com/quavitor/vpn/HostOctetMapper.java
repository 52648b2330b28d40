package com.quavitor.vpn;

import functions.SingleArgFunction;
import support.LambdaBase;

/**
 * Maps an index into bytes to the decimal value of that byte, read as unsigned. Example: byte -1
 * gives "255".
 */
final class HostOctetMapper extends LambdaBase implements SingleArgFunction {
    public final byte[] bytes;

    public HostOctetMapper(byte[] bytes) {
        super(1);
        this.bytes = bytes;
    }

    @Override
    public final Object invoke(Object obj) {
        return String.valueOf(this.bytes[((Number) obj).intValue()] & 255);
    }
}
