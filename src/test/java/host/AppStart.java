/*
 * Plays the app for the number of seconds given by the seconds system property, printing to
 * standard output. start sets up the device, cameras, frame pump and hosted RTSP service, launches
 * StreamingActivity, then lets real time pass and calls watch after every 20 ms step. watch
 * compares the server state, a screen summary and the connection dialog with what it last printed,
 * and prints only changes. It also clicks Accept once per dialog fragment and prints new log
 * lines; the finally block tears everything down and prints the remaining log.
 */
package host;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorbevo.StreamingActivity;
import com.dorbevo.WebCamRtspServer;
import com.ralnezo.webcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: runs the app as its host does, for -Dseconds (default 60), and prints what the
 * screen shows and the app's log as they change, with the RTSP address to open:
 *
 * <pre>mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60</pre>
 *
 * WebCamApp is created by Robolectric (on a device that has DeviceHost's ANDROID_ID and H.264
 * codecs), then StreamingActivity goes through create, start and resume with the permissions
 * granted, the process in the foreground, the WebCamRtspServer service running and bound and the
 * cameras delivering generated frames; the phone stands in landscape. A client's connection request is
 * accepted by clicking Accept in the app's dialog, the one step a person would do. The app's
 * analytics calls appear as log lines of the tag "Analytics" (AnalyticsHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.HostCamera.class, RecorderHost.HostRecorder.class, RecorderHost.HostPipe.class, AnalyticsHost.class},
        instrumentedPackages = "com.google.firebase.analytics")
public class AppStart {

    /** Log tags of libraries and of Robolectric, left out of the printout. */
    static final Set<String> QUIET = new HashSet<>(Arrays.asList(
            "FA", "FA-SVC", "DynamiteModule", "GooglePlayServicesUtil", "OverlayConfig", "FirebaseApp",
            "FirebaseInitProvider", "ResourcesManager", "ApkAssets", "AssetManager", "ActivityThread",
            "ViewRootImpl", "Choreographer", "FragmentManager", "WindowManager", "InputMethodManager",
            "ProfileInstaller", "AppCompatDelegate", "Looper", "SurfaceView", "LifecycleMonitor"));

    // Start time for the seconds column that print writes.
    final long t0 = System.nanoTime();
    // How many ShadowLog entries have already been handled, so each is printed at most once.
    int logged;
    String screen = "", dialog = null;
    Fragment clicked;
    int port = -1;
    // Together with port, the last printed server state, so a restart on another port prints
    // again.
    boolean listening;

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("seconds", 60);
        CameraHost.install();
        // Camera is granted before launch, so the activity finds it already held.
        AppHost.grantPermissions(Manifest.permission.CAMERA);
        AppHost.deviceState();
        // a phone standing on its side, as a webcam: the stream keeps the configured width x height
        AppHost.orientation(true);
        // Created before launch so its initializers run first, as at process start on a device.
        AppHost.startupProvider();
        print("application " + AppHost.app().getClass().getName() + ", running for " + seconds + " s");
        CameraHost.FramePump pump = CameraHost.FramePump.start(15);
        AppHost.HostedService<WebCamRtspServer> service = AppHost.hostService(WebCamRtspServer.class);
        ActivityController<StreamingActivity> activity = null;
        try {
            activity = AppHost.launch(StreamingActivity.class);
            print("StreamingActivity resumed; camera implementation: "
                    + service.service().camera.getClass().getSimpleName());
            final StreamingActivity a = activity.get();
            // One call before the loop prints the state right after launch; runFor then calls
            // watch on this thread after every step.
            watch(a, service.service());
            AppHost.runFor(seconds * 1000L, 20, () -> watch(a, service.service()));
            print("time is up: " + pump.delivered() + " camera frames delivered, "
                    + service.starts + " onStartCommand calls");
        } finally {
            // activity stays null when launch failed; then only the service and pump are closed.
            if (activity != null) {
                activity.pause().stop().destroy();
                AppHost.idle();
            }
            service.destroy();
            pump.close();
            printLog();
        }
    }

    /** Prints what changed: the RTSP address, the screen, the dialog (and accepts it), new log lines. */
    void watch(Activity a, WebCamRtspServer server) {
        // Prints when the server starts listening or moves to another port, and once when it
        // stops.
        if (server.isRunning() && (!listening || server.port != port)) {
            listening = true;
            port = server.port;
            print("RTSP server listening: rtsp://127.0.0.1:" + port + "/");
        } else if (!server.isRunning() && listening) {
            listening = false;
            print("RTSP server not listening");
        }
        String now = "live=\"" + text(a, R.id.liveTextView) + "\" bitrate=\"" + text(a, R.id.bitrateTextView)
                + "\" tips=" + visibility(a.findViewById(R.id.tipsContainer))
                + " window brightness=" + a.getWindow().getAttributes().screenBrightness;
        // Prints only on a change, so a steady screen gives one line.
        if (!now.equals(screen)) {
            screen = now;
            print("screen: " + now);
        }
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(StreamingActivity.CONNECTION_REQUEST_TAG);
        View v = f != null ? f.getView() : null;
        String shown = v != null ? text(v.findViewById(R.id.connectionRequestTextView)) : null;
        // dialog holds the last text seen, or null when no dialog is shown; a new text or a
        // closing prints once.
        if (shown != null && !shown.equals(dialog)) print("dialog: \"" + shown + "\"");
        if (shown == null && dialog != null) print("dialog closed");
        dialog = shown;
        // clicked remembers the fragment already answered, so each dialog fragment gets one click.
        // A click happens only once the fragment is resumed and its button shown.
        if (v != null && f != clicked && f.isResumed()) {
            View accept = v.findViewById(R.id.acceptButton);
            if (accept != null && accept.isShown()) {
                clicked = f;
                print("clicking Accept");
                accept.performClick();
            }
        }
        printLog();
    }

    void printLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Resumes after the entries handled before; quiet tags are skipped but still counted in
        // logged.
        for (int i = logged; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            if (item.tag != null && QUIET.contains(item.tag)) continue;
            // The priority is clamped to 0..7 so charAt stays in range for any value.
            print("log " + "??VDIWEA".charAt(Math.max(0, Math.min(item.type, 7))) + "/" + item.tag + ": " + item.msg
                    + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
        logged = logs.size();
    }

    void print(String s) {
        System.out.printf("[start %6.1f s] %s%n", (System.nanoTime() - t0) / 1e9, s);
        System.out.flush();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(View v) {
        // A missing view gives null and a view that is not a TextView gives "", so callers can
        // tell the two apart.
        if (!(v instanceof TextView)) return v == null ? null : "";
        CharSequence t = ((TextView) v).getText();
        return t == null ? "" : t.toString();
    }

    static String visibility(View v) {
        if (v == null) return "none";
        // Any visibility that is neither VISIBLE nor GONE is reported as invisible.
        return v.getVisibility() == View.VISIBLE ? "visible" : v.getVisibility() == View.GONE ? "gone" : "invisible";
    }
}
