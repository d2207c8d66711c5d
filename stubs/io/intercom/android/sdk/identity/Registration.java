// Stand-in for the Intercom Android SDK's user registration (not served by a registry): holds the user id it was given.
package io.intercom.android.sdk.identity;

/**
 * Only a user id is kept here; the real Registration also takes an email.
 */
public final class Registration {
    private String userId;

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
