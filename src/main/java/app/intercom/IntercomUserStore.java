/*
 * Keeps the Intercom user id, name and email in the app's shared preferences file named by
 * AppSettings.prefsName, and drives Intercom login and attribute updates. loginUser compares the
 * given id with the stored id, logs out and registers again (identified or unidentified) only when
 * they differ, then always sends the attributes. Each setter writes one key with apply(), which
 * saves in the background. loginUser does not store the id itself, so callers must call
 * setStoredUserId for the next comparison to see it.
 */
package app.intercom;

import android.content.SharedPreferences;

import com.dorbevo.WebCamApp;

import app.settings2.AppSettings;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import kotlin.jvm.internal.Intrinsics;

public final class IntercomUserStore {
    public final String TAG = IntercomUserStore.class.getSimpleName();
    public static final IntercomUserStore instance = new IntercomUserStore();
    public final String userIdKey = "intercom_user_id";
    public final String nameKey = "intercom_name";
    public final String emailKey = "intercom_email";

    public IntercomUserStore() {
    }

    public final String getStoredUserId() {
        // Returns null when no id has been stored, so a first login with a null id counts as
        // unchanged and skips registration.
        return WebCamApp.getInstance().getContext().getSharedPreferences(AppSettings.prefsName, 0).getString(this.userIdKey, null);
    }

    public final void setStoredName(String name) {
        SharedPreferences.Editor editor = WebCamApp.getInstance().getContext().getSharedPreferences(AppSettings.prefsName, 0).edit();
        editor.putString(this.nameKey, name);
        editor.apply();
    }

    public final void setStoredUserId(String userId) {
        SharedPreferences.Editor editor = WebCamApp.getInstance().getContext().getSharedPreferences(AppSettings.prefsName, 0).edit();
        editor.putString(this.userIdKey, userId);
        editor.apply();
    }

    public final void setStoredEmail(String email) {
        SharedPreferences.Editor editor = WebCamApp.getInstance().getContext().getSharedPreferences(AppSettings.prefsName, 0).edit();
        editor.putString(this.emailKey, email);
        editor.apply();
    }

    // Re-registers with Intercom only when the user id differs from the stored one
    public final void loginUser(String userId, String name, String email) {
        // Intrinsics.areEqual is null-safe equality: two nulls match, while null against a stored
        // id counts as a change.
        if (!Intrinsics.areEqual((Object) userId, (Object) getStoredUserId())) {
            // Logging out first ends the previous Intercom session before the new identity is
            // registered.
            Intercom.client().logout();
            if (userId != null) {
                Registration registration = Registration.create().withUserId(userId);
                Intercom.client().registerIdentifiedUser(registration);
            } else {
                Intercom.client().registerUnidentifiedUser();
            }
        }
        updateUserAttributes(userId, name, email);
    }

    public final void updateUserAttributes(String userId, String name, String email) {
        // The user id is always set, even when null, while name and email are added only when
        // non-null, so a null leaves that attribute out of the update instead of clearing it.
        UserAttributes.Builder builder = new UserAttributes.Builder().withUserId(userId);
        if (name != null) {
            builder = builder.withName(name);
        }
        if (email != null) {
            builder = builder.withEmail(email);
        }
        UserAttributes attributes = builder.build();
        Intercom.client().updateUser(attributes);
    }
}
