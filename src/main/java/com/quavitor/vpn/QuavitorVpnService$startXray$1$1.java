package com.quavitor.vpn;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Per line of Xray output: keeps the bounded xrayTail and feeds the ladder's counters. */
public final class QuavitorVpnService$startXray$1$1 extends Lambda<Unit> implements Function1<String, Unit> {
    public final QuavitorVpnService service;

    public QuavitorVpnService$startXray$1$1(QuavitorVpnService service) {
        super(1);
        this.service = service;
    }

    @Override
    public final Unit invoke(String line) {
        List<String> tail = QuavitorVpnService.xrayTail;
        synchronized (tail) {
            tail.add(line);
            if (tail.size() > 300) tail.remove(0);
        }
        service.onXrayLine(line);
        return Unit.INSTANCE;
    }
}
