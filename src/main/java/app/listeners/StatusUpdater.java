/*
 * Refreshes the main screen's status line from the RTSP server. While the server streams, the text
 * reads "Streaming" and the children of the encoding settings layout are disabled. Otherwise it
 * reads "Not streaming" and those children are enabled again. It touches views, so it is meant to
 * run on the UI thread.
 */
package app.listeners;

import android.widget.LinearLayout;
import android.widget.TextView;

import rtsp.display.RtspServer;
import app.ui.ids.ViewIds;
import com.dorbevo.MainActivity;

public final class StatusUpdater implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        TextView textView = (TextView) activity.findView(ViewIds.statusTextView);
        // Clearing first means a null server leaves the status blank and the settings layout as it
        // was.
        textView.setText(null);
        RtspServer rtspServer = activity.rtspServer;
        if (rtspServer != null) {
            if (rtspServer.isStreaming()) {
                TextView textView2 = (TextView) activity.findView(ViewIds.statusTextView);
                textView2.setText("Streaming");
                MainActivity mainActivity2 = activity;
                LinearLayout linearLayout = (LinearLayout) mainActivity2.findView(ViewIds.encodingSettingsLayout);
                // Settings stay locked while a stream is live; the early return skips the
                // not-streaming branch.
                mainActivity2.setChildrenEnabled(false, linearLayout);
                return;
            }
            TextView textView3 = (TextView) activity.findView(ViewIds.statusTextView);
            textView3.setText("Not streaming");
            MainActivity mainActivity3 = activity;
            LinearLayout linearLayout2 = (LinearLayout) mainActivity3.findView(ViewIds.encodingSettingsLayout);
            mainActivity3.setChildrenEnabled(true, linearLayout2);
        }
    }

    public StatusUpdater(MainActivity mainActivity) {
        activity = mainActivity;
    }
}
