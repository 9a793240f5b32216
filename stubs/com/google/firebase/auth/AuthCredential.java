/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

/** A credential from another sign-in provider. */
public class AuthCredential {
    final String provider;

    AuthCredential(String provider) {
        this.provider = provider;
    }
}
