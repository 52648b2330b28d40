package com.quavitor.vpn

/** Traffic moved in exactly one direction this tick. */
fun isOneSided(rxDelta: Long, txDelta: Long): Boolean = (rxDelta > 0L) != (txDelta > 0L)
