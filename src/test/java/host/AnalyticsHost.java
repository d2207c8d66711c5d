/*
 * A Robolectric shadow of FirebaseAnalytics that turns each logEvent, setUserProperty and
 * setUserId call into one text line. Each line goes into a shared static list and the log, and
 * getAppInstanceId is answered with a fixed id at once. Tests read a copy through recorded();
 * reset() empties the list between tests.
 */
package host;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Makes the app's analytics observable: FirebaseAnalytics' logEvent, setUserProperty and setUserId
 * are recorded (and logged under the tag "Analytics") instead of going to a measurement service,
 * which Robolectric does not have. Needs
 * {@code @Config(shadows = AnalyticsHost.class, instrumentedPackages = "com.google.firebase.analytics")}.
 */
@Implements(FirebaseAnalytics.class)
public class AnalyticsHost {
    public static final String TAG = "Analytics";
    /**
     * Guarded by its own monitor because calls may come from threads other than the test's.
     * recorded() hands out a copy so readers never iterate while the list grows.
     */
    static final List<String> recorded = new ArrayList<>();

    @Resetter
    public static void reset() {
        synchronized (recorded) {
            recorded.clear();
        }
    }

    /** What the app told analytics so far, one line each ("event NAME {k=v, ...}", "property k=v", "userId id"). */
    public static List<String> recorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    static void record(String line) {
        synchronized (recorded) {
            recorded.add(line);
        }
        Log.i(TAG, line);
    }

    @Implementation
    protected void logEvent(String name, Bundle params) {
        StringBuilder s = new StringBuilder("event ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            // Keys are sorted so the line does not depend on the Bundle's order. For example,
            // params b=2, a=1 give "event NAME {a=1, b=2}", and a null Bundle gives "event NAME
            // {}".
            for (String k : new TreeSet<>(params.keySet())) {
                s.append(sep).append(k).append('=').append(params.get(k));
                sep = ", ";
            }
        }
        record(s.append('}').toString());
    }

    @Implementation
    protected void setUserProperty(String name, String value) {
        record("property " + name + "=" + value);
    }

    /** The app instance id analytics gives (its measurement service, which gives it on a device, is not here). */
    public static final String APP_INSTANCE_ID = "5c0e8a3f91d24b6e8f7a2d4c6b1e9f30";

    @Implementation
    protected Task<String> getAppInstanceId() {
        // Returns an already completed Task, so the app gets the id with no service behind it.
        return Tasks.forResult(APP_INSTANCE_ID);
    }

    @Implementation
    protected void setUserId(String id) {
        record("userId " + id);
    }
}
