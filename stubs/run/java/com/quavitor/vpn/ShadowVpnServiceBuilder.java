package com.quavitor.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import com.android.internal.net.VpnConfig;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the TUN device (test scope): VpnService.Builder.establish() hands out one end of
 * a pipe. Robolectric has no shadow for VpnService.Builder. Registered for every test in
 * src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static int establishCalls;
    /** The other end of the last "tun" pipe: tests can write packets to / read from it. */
    public static ParcelFileDescriptor peer;
    /** The builder of the last establish() (tests read its config). */
    public static VpnService.Builder lastBuilder;

    @RealObject private VpnService.Builder realBuilder;

    /** Real establish() asks the (absent) VPN system service; hand out one end of a pipe instead. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        establishCalls++;
        lastBuilder = realBuilder;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        if (peer != null) peer.close(); // the previous tunnel's end
        peer = pipe[1];
        return pipe[0];
    }

    // The String overloads call libcore's InetAddress.parseNumericAddress, which the JVM lacks
    // (NoSuchMethodError); route them to the InetAddress overloads.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    // The real one checks the package through the (absent) system package service (NPE here); check
    // it with the app's PackageManager instead, which throws NameNotFoundException as on a device.
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        if (config.disallowedApplications == null) config.disallowedApplications = new ArrayList<>();
        config.disallowedApplications.add(packageName);
        return realBuilder;
    }

    private static InetAddress numeric(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Resetter
    public static void reset() {
        establishCalls = 0;
        lastBuilder = null;
        if (peer != null) {
            try {
                peer.close();
            } catch (IOException ignored) {
            }
            peer = null;
        }
    }
}
