package rtsp.display;

import android.hardware.display.DisplayManager;
import android.util.Log;

import com.valrevex.streaming.rtsp.RtspScreenMirrorServer;

import app.stream.Session;

/**
 * Reacts only to display changes. Adds and removals are just logged.
 */
public class ServerDisplayListener implements DisplayManager.DisplayListener {

    public final RtspScreenMirrorServer server;

    public ServerDisplayListener(RtspScreenMirrorServer server) {
        super();

        this.server = server;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" added.");
    }

    @Override
    public void onDisplayChanged(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" changed.");
        // The server-wide state is refreshed first, then each session's video stream is updated.
        this.server.serverState.update(this.server);

        for (Session session : this.server.sessions.keySet()) {

            // The sessions map can hold a null key, and it is skipped.
            if (session != null)
                session.videoStream.update(this.server);
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" removed.");
    }
}
