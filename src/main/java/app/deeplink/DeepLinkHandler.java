package app.deeplink;

import android.os.Bundle;
import android.util.Log;

import com.dorbevo.WebCamApp;

import app.stream.core.rtsp.RtspConnection;

import h.d.a.d.b.k.j;
import h.d.a.d.e.c.h_2;
import h.d.a.d.e.c.o_2;

import java.util.HashMap;

import s.t.b.g;
import s.t.b.m_2;

public final class DeepLinkHandler implements RtspConnection.LinkListener {
    public final String TAG;
    public static final DeepLinkHandler nullInstance = null;
    public static final DeepLinkHandler instance = new DeepLinkHandler();

    // Stores the known keys of the received data as analytics user properties
    @Override
    public final void onLinkReceived(RtspConnection connection, final String data) {
        // Null data does nothing, not even logging.
        if (data != null) {
            // Each key that is missing from the parsed map is skipped. Each key that is present
            // becomes one analytics user property.
            HashMap params = (HashMap) j.e(data);
            final String userID = (String)params.get("userid");

            // The user id goes through its own task, not through the property setter used for the
            // other keys.
            if (userID != null) {
                h_2 analyticsClient = WebCamApp.getInstance().getFirebaseAnalytics().a;
                if (analyticsClient == null) {
                    throw null;
                }
                o_2 setUserIdTask = new o_2(analyticsClient, userID);
                analyticsClient.c_3.execute(setUserIdTask);
            }

            String c = (String)params.get("client");
            if (c!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().a("client", c);

            String cv = (String)params.get("clientversion");
            if (cv!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().a("clientversion", cv );

            String fps = (String)params.get("fps");
            if (fps!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().a("fps", fps);

            // The short keys "w" and "h" are stored under "width" and "height".
            String w = (String)params.get("w");
            if (w!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().a("width", w);

            String h = (String)params.get("h");
            if (h!= null)
                WebCamApp.getInstance().getFirebaseAnalytics().a("height", h);

            Log.d(TAG, data);
        }
    }

    /**
     * Type and bundle are passed on unchanged.
     */
    public final void sendEvent(String type, Bundle bundle) {
        g.d(type, "type");
        g.d(bundle, "bundle");
        WebCamApp.getInstance().getFirebaseAnalytics().a.a(null,type, bundle, false, true, null);
    }

    public DeepLinkHandler() {
        this.TAG = m_2.a(DeepLinkHandler.class).a();
    }

}
