package com.quavitor.vpn;

import android.net.Network;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the device's per-network sockets and lookups: Network.openConnection and
 * Network.getByName need libcore's getAllByNameOnNet, which the JVM lacks, so a connection opened
 * or a name looked up through a network uses the machine's default route. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected InetAddress getByName(String host) throws IOException {
        return InetAddress.getByName(host);
    }
}
