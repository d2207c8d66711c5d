/*
 * Reacts to Android display events for one RtspServer. Additions and removals are only logged. A
 * change refreshes the server's displayState and then updates the video stream of each session key
 * in its sessions map.
 */
package rtsp.display;

import android.hardware.display.DisplayManager;
import android.util.Log;

import app.stream.Session;

public class ConnectionDisplayListener implements DisplayManager.DisplayListener {

    public final RtspServer connection;

    public ConnectionDisplayListener(RtspServer connection) {
        super();

        this.connection = connection;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" added.");
    }

    @Override
    public void onDisplayChanged(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" changed.");
        // The connection's display state is refreshed before its sessions' video streams.
        this.connection.displayState.update(this.connection);

        for (Session session : this.connection.sessions.keySet()) {

            // Null keys in the sessions map are skipped instead of dereferenced.
            if (session != null)
                session.videoStream.update(this.connection);
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        Log.i("RtspServer", "Display #"+displayId+" removed.");
    }
}
