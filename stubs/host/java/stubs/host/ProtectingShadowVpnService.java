// Stand-in for the device's socket protection (Android's kernel routing, which Robolectric does not have): a VpnService shadow registered in robolectric.properties.
package stubs.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric's ShadowVpnService answers prepare and protect(Socket); the real
 * protect(DatagramSocket) reaches for Android-only descriptor methods, so it is answered here the
 * same way: there is no route to keep the socket off, so it is simply protected.
 */
@Implements(VpnService.class)
public class ProtectingShadowVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Ignores the socket; Android's protect routes it around the VPN and can return false.
        return true;
    }
}
