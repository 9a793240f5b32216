/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** A failed account operation. */
public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
