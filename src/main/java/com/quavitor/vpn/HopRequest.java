package com.quavitor.vpn;

/**
 * Result of Socks5.parseRequest: the CONNECT target, or why the request was refused.
 */
public abstract class HopRequest {

    /** A CONNECT to host:port; domainName is true when the client sent a name (ATYP 3). */
    public static final class Connect extends HopRequest {
        public final String host;
        public final int port;
        public final boolean domainName;

        public Connect(String host, int port, boolean domainName) {
            this.host = host;
            this.port = port;
            this.domainName = domainName;
        }
    }

    public static final class Bad extends HopRequest {
        public final String reason;

        public Bad(String reason) {
            this.reason = reason;
        }
    }
}
