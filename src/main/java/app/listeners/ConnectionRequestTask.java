package app.listeners;

import android.view.View;

import app.listeners.fragments.ConnectionFragment;
import app.media.stream.rtsp.RtspConnection;
import app.ui.ids.ViewIds;

import com.ralnezo.webcam.R;
import com.dorbevo.StreamingActivity;

import java.io.IOException;

/**
 * Shows the connection request overlay and applies the user's answer to the RTSP server.
 */
public final class ConnectionRequestTask implements Runnable {

    public final StreamingActivity activity;
    public final String address;
    public final String token;
    public final s.t.b.i connectionState;
    public final boolean releaseAfter;

    public ConnectionRequestTask(StreamingActivity activity, String address, String token, s.t.b.i connectionState, boolean releaseAfter)  {
        this.activity = activity;
        this.address = address;
        this.token = token;
        this.connectionState = connectionState;
        this.releaseAfter = releaseAfter;
    }

    @Override
    public final void run() {
        ConnectionFragment connectionDialog = new ConnectionFragment();

        String addressCharSequence = this.address;
        connectionDialog.address = addressCharSequence;

        String tokenCharSequence = this.token;
        connectionDialog.token = tokenCharSequence;

        connectionDialog.resultCallback = new ConnectionFragment.ResultCallback() {
            @Override
            public void onResult(boolean fragmentResult) {
                // The overlay is removed and settings are re-enabled whatever the answer was.
                StreamingActivity.removeFragmentWithDefaults(activity, "CONNECTION_REQUEST_TAG", false, 2);
                activity.setSettingsEnabled(true);

                // On rejection, the handler thread is interrupted and its socket closed. Each link
                // may be null, and then it is skipped.
                if (!fragmentResult) {
                    activity.updateTipsVisibility();
                    RtspConnection server = activity.rtspServer;
                    if (server != null) {
                        RtspConnection.RequestHandler handler = server.handler;
                        if (handler != null) {
                            Thread listenerThread = handler.thread;
                            if (listenerThread != null) {
                                listenerThread.interrupt();
                                try {
                                    server.handler.thread.socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }  else {
                    RtspConnection server = activity.rtspServer;
                    if (server != null) {
                        server.setConnectionAccepted(true);
                    }
                }

                // The answer is stored before the permit is released, so whoever takes the permit
                // sees it.
                connectionState.e = fragmentResult;

                // When releaseAfter is true, no permit is released here.
                if (!releaseAfter)  {
                    activity.permitSemaphore.release();
                }

            }
        };

        n.m.d.q_2 supportFragmentManager = this.activity.getSupportFragmentManager();
        n.m.d.z_2 fragmentTransaction = new n.m.d.a(supportFragmentManager);

        StreamingActivity.getConnectionRequestTag();
        fragmentTransaction.a(R.id.overlayContainer, connectionDialog, "CONNECTION_REQUEST_TAG", 1);
        // 4097 = FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        fragmentTransaction.f = 4097;
        fragmentTransaction.a();

        // Settings stay disabled until onResult runs, so they cannot be opened over a pending
        // request.
        activity.setSettingsEnabled(false);

        View tipsContainer = activity.findView(ViewIds.tipsContainer);
        tipsContainer.setVisibility(8); // View.GONE
    }

}
