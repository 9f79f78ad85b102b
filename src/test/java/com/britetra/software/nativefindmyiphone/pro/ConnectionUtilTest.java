/*
 * Checks ConnectionUtil through Robolectric's shadow ConnectivityManager: the type of the active
 * network, the count of networks with internet, whether a validated one exists, and the connected
 * flag its callback keeps. Networks are built by hand with chosen transports and capabilities. The
 * callback is called directly rather than by the system, so each test first sets the exact network
 * list it needs.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilTest {
    /**
     * MainActivity creates its ConnectionUtil in onCreate, so the activity must be set up before
     * the field is read.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ConnectionUtil util = activity.connectionUtil;
    private final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager network = shadowOf(cm);

    /**
     * Adds a connected network whose NetworkInfo always says Wi-Fi; the transport that counts here
     * is the one set in its capabilities.
     */
    private Network add(int id, int transport, int... capabilities) {
        Network net = ShadowNetwork.newInstance(id);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        network.addNetwork(net, info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        network.setNetworkCapabilities(net, caps);
        return net;
    }

    /**
     * Replaces the capabilities of the current active network, then asks for its type.
     */
    private String typeWith(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        network.setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return util.getConnectionType();
    }

    @Test
    public void tellsTheConnectionType() {
        assertEquals("wifi", typeWith(NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals("cell", typeWith(NetworkCapabilities.TRANSPORT_CELLULAR));
        // Ethernet reports no_network, like a missing active network, since only Wi-Fi and
        // cellular have names.
        assertEquals("no_network", typeWith(NetworkCapabilities.TRANSPORT_ETHERNET));
        network.setActiveNetworkInfo(null);
        assertEquals("no_network", util.getConnectionType());
    }

    @Test
    public void countsAndChecksNetworks() {
        network.clearAllNetworks();
        add(1, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        add(2, NetworkCapabilities.TRANSPORT_ETHERNET);
        // Only network 1 has the internet capability, so the count is one, and without the
        // validated capability checkConnected stays false.
        assertEquals(1, util.countActiveNetworks());
        assertFalse(util.checkConnected());

        add(3, NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertEquals(2, util.countActiveNetworks());
        // Network 3 has both internet and validated, which raises the count to two and makes
        // checkConnected true.
        assertTrue(util.checkConnected());
    }

    @Test
    public void listenerHearsOfChanges() {
        List<Boolean> heard = new ArrayList<>();
        // Collects every value the callback reports, in order.
        util.callback.listener = heard::add;
        network.clearAllNetworks();
        Network wifi = add(1, NetworkCapabilities.TRANSPORT_WIFI);
        Network cell = add(2, NetworkCapabilities.TRANSPORT_CELLULAR);

        util.callback.onAvailable(wifi);
        util.callback.onAvailable(cell);
        // The network is removed before onLost so the callback sees the networks that remain.
        network.removeNetwork(wifi);
        util.callback.onLost(wifi);
        // Two networks coming up report a single true, and losing Wi-Fi while cellular remains
        // reports nothing, so only changes of state reach the listener.
        assertEquals("[true]", heard.toString());

        network.removeNetwork(cell);
        util.callback.onLost(cell);
        assertEquals("[true, false]", heard.toString());
        // Losing the last network reports false and clears the connected flag.
        assertFalse(util.connected);
    }
}
