/*
 * Tracks whether the device has a Wi-Fi or cellular network and reports changes to a
 * ConnectionListener. The constructor registers a NetworkCallback for those transports and
 * attaches itself to the host's lifecycle, so the context passed in must be an AppCompatActivity.
 * On ON_DESTROY it detaches and unregisters the callback. The connected flag is shared: the
 * callback updates it through the static accessors, and checkConnected recomputes it from the
 * system on demand. getConnectionType and countActiveNetworks query ConnectivityManager afresh on
 * each call.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class ConnectionUtil implements LifecycleObserver {


    public Context context;
    public ConnectivityCallback callback;
    public ConnectivityManager cm;

    /**
     * Last known state; the callbacks and checkConnected write it, and onAvailable reads it to
     * skip repeated "connected" reports.
     */
    public boolean connected = false;


    public ConnectionUtil(Context context) {
        this.context = context;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ((AppCompatActivity) this.context).getLifecycle().addObserver(this);
        callback = new ConnectivityCallback();
        // The request accepts either transport, so onAvailable and onLost fire for Wi-Fi and
        // cellular networks alike.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        cm.registerNetworkCallback(networkRequest, callback);
    }

    public String getConnectionType() {
        String result = "no_network";

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            // On API 23 and later the transport comes from the active network's capabilities, and
            // cellular is tested first, so a network reporting both gives "cell"; any other
            // transport, such as ethernet, leaves "no_network".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities =
                        cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = "cell";
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = "wifi";
                    }
                }
            } else {

                // Older APIs reach the same answer through the NetworkInfo type constants.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    result = "cell";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = "wifi";
                }
            }
        }

        return result;
    }

    public int countActiveNetworks() {

        int results = 0;
        // Counts every known network that carries Wi-Fi or cellular, validated or not; for example
        // one Wi-Fi network plus one cellular network gives 2.
        for(Network network : cm.getAllNetworks()){
            NetworkCapabilities cap = cm.getNetworkCapabilities(network);
            if(null != cap && (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) ++results;
        }
        return results;
    }

    public boolean checkConnected() {
        connected = false;
        // Below Pie, any active network counts as connected. From Pie on, a network must offer
        // internet, be validated and use Wi-Fi, cellular or ethernet. The flag is reset first, so
        // the result reflects only this check, and any one matching network sets it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

            connected = (activeNetwork != null);
        } else { // Pie and above
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities cap = cm.getNetworkCapabilities(network);
                if (null != cap
                        && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        && (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    connected = true;
                }
            }
        }
        return connected;
    }

    public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        /**
         * The listener starts null, and no changes are reported until one is assigned.
         */
        public ConnectionListener listener;

        @Override
        public void onAvailable(Network network) {
            // If the state is already connected, a further network appearing, such as cellular
            // after Wi-Fi, produces no report.
            if (isConnected(ConnectionUtil.this)) {
                return;
            }

            if (listener != null) {
                listener.onConnectionChanged(true);
                setConnected(ConnectionUtil.this,true);
            }
        }

        @Override
        public void onLost(Network network) {
            // Losing one network while another Wi-Fi or cellular network remains leaves the state
            // unchanged; false is reported only when none are left, and the flag is cleared even
            // without a listener.
            if (countActiveNetworks() == 0) {
                if (listener != null) {
                    listener.onConnectionChanged(false);
                }

                setConnected(ConnectionUtil.this,false);
            }
        }
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    /**
     * Runs when the host activity is destroyed; unregistering the callback stops further network
     * events reaching this instance.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        ((AppCompatActivity) context).getLifecycle().removeObserver(this);
        if (callback != null) {
            cm.unregisterNetworkCallback(callback);
        }
    }

    /**
     * These static accessors take the outer instance explicitly, and the inner callback passes
     * ConnectionUtil.this to them.
     */
    public static boolean isConnected(ConnectionUtil outerInstance) {
        return outerInstance.connected;
    }

    public static boolean setConnected(ConnectionUtil outerInstance, boolean connected) {
        outerInstance.connected = connected;
        return connected;
    }
}
