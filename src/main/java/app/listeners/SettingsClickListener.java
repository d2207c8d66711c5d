/*
 * Opens the settings screen when it is not already open and wires its callbacks to the streaming
 * activity. A changed port restarts the RTSP server; other changed settings restart discovery. A
 * feedback toggle closes the settings and updates the tips, and a feedback click opens the
 * messenger. The fragment goes on the back stack, so Back also closes it.
 */
package app.listeners;

import android.util.Log;
import android.view.View;

import app.settings.SettingsFragment;
import rtsp.display.RtspServer;

import com.ralnezo.webcam.R;
import com.dorbevo.StreamingActivity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class SettingsClickListener implements View.OnClickListener {

    public final StreamingActivity activity;

    public SettingsClickListener(StreamingActivity activity)  {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.isSettingsOpen()) {

            final SettingsFragment settingsDialog = new SettingsFragment();

            // Implements a Kotlin two-argument function from Java; super(2) passes the arity to
            // Lambda.
            final class SettingsCallback extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function2<Boolean, Boolean, kotlin.Unit> {
                @Override
                public kotlin.Unit invoke(Boolean settingsChanged, Boolean portChanged) {
                    boolean connectionChanged = ((Boolean) settingsChanged).booleanValue();
                    boolean boundPortChanged = ((Boolean) portChanged).booleanValue();

                    Log.d(activity.tag, "settings: " + connectionChanged + " portChanged: " + boundPortChanged);

                    // A port change takes precedence: when both flags are set only the server
                    // restarts and discovery is not started.
                    if (boundPortChanged) {
                        RtspServer server = activity.rtspServer;
                        // With no running server a port change does nothing here.
                        if (server != null) server.restart();
                    } else if (connectionChanged) {
                        activity.startDiscovery(null, false);
                    }

                    return kotlin.Unit.INSTANCE;
                }

                public SettingsCallback() {
                    super(2);
                }
            }
            settingsDialog.settingsCallback = new SettingsCallback();

            settingsDialog.feedbackListener = new SettingsFragment.FeedbackListener() {
                @Override
                public void onFeedbackEnabledChanged(boolean enabled) {
                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

                    FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
                    // The fragment was added with addToBackStack, so the back stack entry is
                    // popped as well as the fragment removed.
                    beginTransaction.remove(settingsDialog);
                    beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    beginTransaction.commit();

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    fragmentManager.popBackStack();

                    activity.updateTipsVisibility();
                }

                @Override
                public void onFeedbackClick() {
                    activity.showMessenger();
                }
            };

            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();

            fragmentTransaction1.add(R.id.fragmentContainer, settingsDialog, "SETTINGS_TAG");

            if (!fragmentTransaction1.isAddToBackStackAllowed())
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            // Uses the same name as the fragment tag; Back pops this entry and closes the
            // settings.
            fragmentTransaction1.addToBackStack("SETTINGS_TAG");
            fragmentTransaction1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction1.commit();
        }
    }
}
