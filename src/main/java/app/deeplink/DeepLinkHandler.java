/*
 * Receives link data from an RtspServer connection as a JSON string, turns it into a map and
 * copies a fixed set of keys into the app's Firebase Analytics user id and user properties.
 * sendEvent forwards a named event with its Bundle to the same analytics object. A single shared
 * instance is exposed so it can be registered as the link listener.
 */
package app.deeplink;

import android.os.Bundle;
import android.util.Log;

import com.dorbevo.WebCamApp;

import rtsp.display.RtspServer;

import app.util.AppUtils;

import java.util.HashMap;


public final class DeepLinkHandler implements RtspServer.LinkListener {
    public final String TAG;
    public static final DeepLinkHandler instance = new DeepLinkHandler();

    // Stores the known keys of the received data as analytics user properties
    @Override
    public final void onLinkReceived(RtspServer connection, final String data) {
        // Null data does nothing at all, not even the log line below.
        if (data != null) {
            // Each key below is read on its own, so an absent key only leaves that one property
            // unchanged; the values are cast to String, so a non-String value under one of these
            // keys would throw ClassCastException.
            HashMap params = AppUtils.jsonToMap(data);
            final String userID = (String)params.get("userid");

            if (userID != null) {
                WebCamApp.getInstance().getFirebaseAnalytics().setUserId(userID);
            }

            String c = (String)params.get("client");
            if (c!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().setUserProperty("client", c);

            String cv = (String)params.get("clientversion");
            if (cv!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().setUserProperty("clientversion", cv );

            String fps = (String)params.get("fps");
            if (fps!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().setUserProperty("fps", fps);

            // The short keys w and h are stored under the property names width and height.
            String w = (String)params.get("w");
            if (w!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().setUserProperty("width", w);

            String h = (String)params.get("h");
            if (h!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().setUserProperty("height", h);

            // The raw payload is logged only after all properties have been set.
            Log.d(TAG, data);
        }
    }

    public final void sendEvent(String type, Bundle bundle) {
        WebCamApp.getInstance().getFirebaseAnalytics().logEvent(type, bundle);
    }

    public DeepLinkHandler() {
        this.TAG = DeepLinkHandler.class.getSimpleName();
    }

}
