/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

/** The outcome of a sign-up or sign-in. */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
