/*
 * Shows a connection request dialog for a client over the streaming screen and acts on the user's
 * answer. A rejection interrupts the RTSP server's handler thread and closes its socket. An
 * acceptance marks the server's connection as accepted. In both cases the answer goes into the
 * shared connectionState, and unless force is set a permit is released on the activity's
 * permitSemaphore, so a thread waiting on that semaphore can read the answer. Settings are
 * disabled and tips hidden while the dialog is pending.
 */
package app.listeners;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.settings.ConnectionRequestFragment;
import rtsp.display.RtspServer;
import app.ui.ids.ViewIds;

import com.ralnezo.webcam.R;
import com.dorbevo.StreamingActivity;

import java.io.IOException;

import kotlin.jvm.internal.Ref;

public final class ConnectionRequestTask implements Runnable {

    public final StreamingActivity activity;
    public final String clientId;
    public final String clientName;
    /**
     * Shared with the code that queued this task; it receives the user's answer.
     */
    public final Ref.BooleanRef connectionState;
    public final boolean force;

    public ConnectionRequestTask(StreamingActivity activity, String clientId, String clientName, Ref.BooleanRef connectionState, boolean force)  {
        this.activity = activity;
        this.clientId = clientId;
        this.clientName = clientName;
        this.connectionState = connectionState;
        this.force = force;
    }

    @Override
    public final void run() {
        ConnectionRequestFragment connectionDialog = new ConnectionRequestFragment();

        connectionDialog.clientId = clientId;
        connectionDialog.clientName = clientName;

        connectionDialog.setListener(new ConnectionRequestFragment.ConnectionRequestListener() {
            @Override
            public void onAnswer(boolean fragmentResult) {
                // The dialog is removed and settings re-enabled on both answers, before the server
                // is touched.
                activity.removeFragment(StreamingActivity.CONNECTION_REQUEST_TAG, false);
                activity.setSettingsEnabled(true);

                if (!fragmentResult) {
                    // Tips are restored only on rejection; after an acceptance they stay hidden.
                    activity.updateTipsVisibility();
                    RtspServer server = activity.rtspServer;
                    if (server != null) {
                        RtspServer.RequestHandler handler = server.handler;
                        if (handler != null) {
                            Thread listenerThread = handler.thread;
                            if (listenerThread != null) {
                                // Interrupting alone does not unblock a thread stuck in classic
                                // socket I/O, so the socket is closed as well to end the handler's
                                // wait.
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
                    RtspServer server = activity.rtspServer;
                    if (server != null) {
                        server.setConnectionAccepted(true);
                    }
                }

                // Written before the permit is released, so a thread that acquires the permit sees
                // the answer.
                connectionState.element = fragmentResult;

                // When force is true, no permit is released here.
                if (!force)  {
                    activity.permitSemaphore.release();
                }

            }
        });

        FragmentManager supportFragmentManager = this.activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.overlayContainer, connectionDialog, StreamingActivity.CONNECTION_REQUEST_TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

        // Settings stay disabled until onAnswer runs, so they cannot be opened over a pending
        // request.
        activity.setSettingsEnabled(false);

        // Hidden so the tips do not show through the overlay while the request is open.
        View tipsContainer = activity.findCachedView(ViewIds.tipsContainer);
        tipsContainer.setVisibility(View.GONE);
    }

}
