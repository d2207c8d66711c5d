// Stand-in for the Intercom Android SDK's user attributes (not served by a registry): holds the values the builder was given.
package io.intercom.android.sdk;

public final class UserAttributes {
    public final String userId;
    public final String name;
    public final String email;

    private UserAttributes(Builder builder) {
        userId = builder.userId;
        name = builder.name;
        email = builder.email;
    }

    @Override
    public String toString() {
        return "UserAttributes{userId=" + userId + ", name=" + name + ", email=" + email + "}";
    }

    /**
     * Only id, name and email are kept here; the real builder also takes custom attributes.
     */
    public static final class Builder {
        private String userId;
        private String name;
        private String email;

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
