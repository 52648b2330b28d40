package com.quavitor.vpn;

import java.net.Socket;

/** LocalHop callbacks of the service: hop upstream sockets bypass the TUN. */
public final class QuavitorVpnService$steerHop$engine$1 implements LocalHop.Callbacks {
    public final QuavitorVpnService service;

    public QuavitorVpnService$steerHop$engine$1(QuavitorVpnService service) {
        this.service = service;
    }

    @Override
    public final boolean protectSocket(Socket s) {
        return service.protect(s);
    }
}
