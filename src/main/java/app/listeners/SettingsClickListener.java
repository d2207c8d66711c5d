package app.listeners;

import android.util.Log;
import android.view.View;

import app.settings.SettingsFragment;
import app.media.stream.rtsp.RtspConnection;

import com.ralnezo.webcam.R;
import com.dorbevo.StreamingActivity;

import n.m.d.a;

public final class SettingsClickListener implements View.OnClickListener {

    public final StreamingActivity activity;

    public SettingsClickListener(StreamingActivity activity)  {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Nothing happens while settings are already open, so repeated clicks never stack a second
        // settings screen.
        if (!StreamingActivity.isSettingsOpen(activity)) {

            final SettingsFragment settingsDialog = new SettingsFragment();

            final class SettingsCallback extends s.t.b.h_2 implements s.t.a.p_2 {
                @Override
                public Object a(Object settingsChanged, Object portChanged) {
                    boolean connectionChanged = ((Boolean) settingsChanged).booleanValue();
                    boolean boundPortChanged = ((Boolean) portChanged).booleanValue();

                    Log.d(activity.tag, "settings: " + connectionChanged + " portChanged: " + boundPortChanged);

                    // A port change takes priority and restarts the RTSP server; rediscovery runs
                    // only when the port is unchanged but other connection settings changed.
                    if (boundPortChanged) {
                        RtspConnection server = activity.rtspServer;
                        if (server != null) server.restart();
                    } else if (connectionChanged) {
                        StreamingActivity.startDiscovery(activity, null, false, 3);
                    }

                    return s.n_2.a;
                }

                public SettingsCallback() {
                    super(2);
                }
            }
            settingsDialog.settingsCallback = new SettingsCallback();

            // Toggling feedback takes the settings screen down and refreshes the tips, so the tips
            // reflect the new setting.
            settingsDialog.feedbackListener = new SettingsFragment.FeedbackListener() {
                @Override
                public void onFeedbackEnabledChanged(boolean enabled) {
                    n.m.d.q_2 supportFragmentManager = activity.getSupportFragmentManager();

                    n.m.d.z_2 beginTransaction = new a(supportFragmentManager);
                    beginTransaction.a(settingsDialog);
                    // 8194 = FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
                    beginTransaction.f = 8194;
                    beginTransaction.a();

                    n.m.d.q_2 fragmentManager = activity.getSupportFragmentManager();
                    fragmentManager.a(fragmentManager.new f(null, -1, 0), false);

                    StreamingActivity.updateTips(activity);
                }

                @Override
                public void onFeedbackClick() {
                    StreamingActivity.showMessenger(activity);
                }
            };

            n.m.d.q_2 fragmentManager = activity.getSupportFragmentManager();

            n.m.d.z_2 fragmentTransaction1 = new a(fragmentManager);

            fragmentTransaction1.a(R.id.fragmentContainer, settingsDialog, "SETTINGS_TAG", 1);

            // The transaction must permit the back stack before it is added to it under the name
            // SETTINGS_TAG.
            if (!fragmentTransaction1.h_3)
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            fragmentTransaction1.g = true;
            fragmentTransaction1.i_2 = "SETTINGS_TAG";
            // 4097 = FragmentTransaction.TRANSIT_FRAGMENT_OPEN
            fragmentTransaction1.f = 4097;
            fragmentTransaction1.a();
        }
    }
}
