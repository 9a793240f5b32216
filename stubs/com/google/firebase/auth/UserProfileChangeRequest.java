/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

/** A change to the signed-in user's profile. */
public class UserProfileChangeRequest {
    final boolean setsDisplayName;
    final String displayName;

    UserProfileChangeRequest(boolean setsDisplayName, String displayName) {
        this.setsDisplayName = setsDisplayName;
        this.displayName = displayName;
    }

    /** Builds a {@link UserProfileChangeRequest}. */
    public static class Builder {
        private boolean setsDisplayName;
        private String displayName;

        public Builder setDisplayName(String displayName) {
            this.setsDisplayName = true;
            this.displayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(setsDisplayName, displayName);
        }
    }
}
