/*
 * Turns connectivity broadcasts into one callback carrying a NetworkInfo, preferring what
 * ConnectivityManager reports as active over the broadcast's own extra. The listener is a plain
 * public field read once per broadcast, and nothing is called when there is no network info or no
 * listener.
 */
package com.ralnezo.appscommon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes (register it for ConnectivityManager.CONNECTIVITY_ACTION) and tells
 * the listener about the active network, or, when none is active, the network the broadcast names.
 */
public final class NetworkReceiver extends BroadcastReceiver {
    public Listener listener;

    public interface Listener {
        void onNetworkChanged(NetworkInfo info);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null) {
            // Fallback for when no network is active, e.g. right after a disconnect: the extra
            // then names the network that changed.
            info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }
        // Copied to a local so a listener cleared between the null check and the call cannot lead
        // to a call on null.
        Listener current = listener;
        if (info != null && current != null) {
            current.onNetworkChanged(info);
        }
    }
}
