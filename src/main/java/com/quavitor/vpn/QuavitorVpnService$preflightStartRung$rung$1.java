package com.quavitor.vpn;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** The rung predicate of preflightStartRung: a rung that is not serving a penalty may start. */
public final class QuavitorVpnService$preflightStartRung$rung$1 extends Lambda<Boolean> implements Function1<Integer, Boolean> {
    public final QuavitorVpnService service;

    public QuavitorVpnService$preflightStartRung$rung$1(QuavitorVpnService service) {
        super(1);
        this.service = service;
    }

    @Override
    public final Boolean invoke(Integer rung) {
        return !service.isPenalized(rung);
    }
}
