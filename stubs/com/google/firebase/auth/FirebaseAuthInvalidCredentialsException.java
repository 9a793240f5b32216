/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

/** The password or credential does not match. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
