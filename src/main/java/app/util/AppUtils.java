/*
 * Static helpers shared across the app: starting the in-app review request, enabling or disabling
 * a whole view tree, converting dp to pixels with the system display density, flattening a JSON
 * object into a string map, and picking an IPv4 entry from an address list. The methods hold no
 * state and do not depend on each other.
 */
package app.util;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.session.review.ReviewCompleteListener;

/**
 * The app's own helpers.
 */
public final class AppUtils {

    /**
     * No instances can be made; every member is static.
     */
    private AppUtils() {
    }

    // Asks Play for the in-app review flow; ReviewCompleteListener launches it once the request succeeds.
    public static void requestReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        manager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(activity, manager));
    }

    // Sets the enabled state of a view and, for a group, of all the views inside it.
    public static void setEnabledRecursively(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Recursion is depth first, so groups nested at any depth get the same state, and a plain
        // view stops at its own setEnabled.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setEnabledRecursively(group.getChildAt(index), enabled);
            }
        }
    }

    // Converts density-independent pixels to pixels of this screen, rounded.
    public static int dpToPx(int dp) {
        // Uses the system resources' density rather than an activity's; e.g. 3 dp at density 1.5
        // gives 4.5, which rounds to 5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Reads a JSON object's top-level values as strings by key (JSON null as null); text that is no JSON object gives an empty map.
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> values = new HashMap<>();
        try {
            // Only this constructor throws JSONException here, and it does so before any key is
            // read, so malformed text always gives an empty map.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values that are not strings come back as text; e.g. {"a":1,"b":null} gives a="1"
                // and b=null, and a nested object or array becomes its JSON text.
                values.put(key, object.isNull(key) ? null : object.optString(key));
            }
        } catch (JSONException ignored) {
        }
        return values;
    }

    // Returns the first IPv4 address of the list (an address without ':'), or null when there is none.
    public static String firstIpv4Address(List<String> addresses) {
        for (String address : addresses) {
            if (address != null && address.indexOf(':') < 0) {
                return address;
            }
        }
        return null;
    }
}
