// Stand-in for the Intercom Android SDK's client (a support-chat service, not served by a registry): it records and logs what it is told.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom client = new Intercom();

    public enum Visibility { VISIBLE, GONE }

    /** The values given to initialize, null until it is called. */
    public static String apiKey;
    public static String appId;

    /** What the client was last told; a test can read these. */
    public int bottomPadding;
    public Registration registration;
    public boolean unidentifiedUser;
    public UserAttributes userAttributes;
    public Visibility inAppMessageVisibility = Visibility.VISIBLE;
    public int messengerShownCount;
    public int logoutCount;

    /**
     * The Application is ignored in this stub, unlike the real SDK, whose initialize sets itself
     * up with it.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        Intercom.apiKey = apiKey;
        Intercom.appId = appId;
        Log.d(TAG, "initialize " + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void setBottomPadding(int padding) {
        bottomPadding = padding;
        Log.d(TAG, "setBottomPadding " + padding);
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
        unidentifiedUser = false;
        Log.d(TAG, "registerIdentifiedUser " + registration.getUserId());
    }

    public void registerUnidentifiedUser() {
        registration = null;
        unidentifiedUser = true;
        Log.d(TAG, "registerUnidentifiedUser");
    }

    public void logout() {
        registration = null;
        unidentifiedUser = false;
        userAttributes = null;
        logoutCount++;
        Log.d(TAG, "logout");
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes = attributes;
        Log.d(TAG, "updateUser " + attributes);
    }

    public void setInAppMessageVisibility(Visibility visibility) {
        inAppMessageVisibility = visibility;
        Log.d(TAG, "setInAppMessageVisibility " + visibility);
    }

    /**
     * Only counts and logs in this stub; the real SDK opens its messenger screen.
     */
    public void displayMessenger() {
        messengerShownCount++;
        Log.d(TAG, "displayMessenger");
    }
}
