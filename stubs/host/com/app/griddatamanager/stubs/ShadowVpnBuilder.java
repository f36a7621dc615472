// Stand-in for the phone's VPN: a Robolectric shadow of VpnService.Builder, which cannot run on the
// JVM. It records the configuration, and establish() hands out a descriptor on a temporary file.
package com.app.griddatamanager.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The configuration of the interface that was established last, and that interface. */
    public static ShadowVpnBuilder established;
    public static ParcelFileDescriptor descriptor;

    @RealObject
    private VpnService.Builder realBuilder;

    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // This stub always returns a descriptor, unlike Android, whose establish() returns null
        // when the app has not been prepared for VPN.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        established = this;
        descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        return descriptor;
    }
}
