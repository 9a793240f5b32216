/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Email/password accounts kept in memory for the life of this JVM (the sign-in service's side); the signed-in
 * user belongs to the running Application, so each new Application (each Robolectric test) starts signed out.
 * There is no mail here: {@link FirebaseUser#sendEmailVerification} only marks a verification
 * as pending, and a test or run completes it with {@link #confirmEmailVerification}.
 */
public class FirebaseAuth {
    /** The service's password rule: shorter ones are refused as weak. */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** Accounts by lower-cased email. */
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();

    private static FirebaseAuth instance;
    private static Object instanceOwner;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /** The instance of the running Application. */
    public static synchronized FirebaseAuth getInstance() {
        Object application = ActivityThread.currentApplication();
        if (instance == null || instanceOwner != application) {
            instance = new FirebaseAuth();
            instanceOwner = application;
        }
        return instance;
    }

    /**
     * Marks the account's email as verified, as following the mailed link would; false when no verification
     * was sent to that email.
     */
    public static boolean confirmEmailVerification(String email) {
        synchronized (FirebaseAuth.class) {
            Account account = ACCOUNTS.get(key(email));
            if (account == null || !account.verificationSent) return false;
            account.emailVerified = true;
            return true;
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Account account;
        synchronized (FirebaseAuth.class) {
            if (password.length() < MIN_PASSWORD_LENGTH) {
                return Tasks.forException(new FirebaseAuthWeakPasswordException(
                        "The password must be at least " + MIN_PASSWORD_LENGTH + " characters."));
            }
            if (ACCOUNTS.containsKey(key(email))) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "The email address is already in use by another account."));
            }
            account = new Account(UUID.randomUUID().toString().replace("-", ""), email.trim(), password);
            ACCOUNTS.put(key(email), account);
        }
        return signedIn(account);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account;
        synchronized (FirebaseAuth.class) {
            account = ACCOUNTS.get(key(email));
        }
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no account with this email."));
        }
        if (!account.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return signedIn(account);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                "No " + credential.provider + " account can be checked here."));
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private synchronized Task<AuthResult> signedIn(Account account) {
        currentUser = new FirebaseUser(account);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    static void sendVerification(Account account) {
        synchronized (FirebaseAuth.class) {
            account.verificationSent = true;
        }
        Log.i("FirebaseAuth", "Verification pending for " + account.email
                + "; FirebaseAuth.confirmEmailVerification(email) completes it.");
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** One account as the sign-in service keeps it; fields are guarded by the FirebaseAuth class. */
    static final class Account {
        final String uid;
        final String email;
        final String password;
        String displayName;
        boolean emailVerified;
        boolean verificationSent;

        Account(String uid, String email, String password) {
            this.uid = uid;
            this.email = email;
            this.password = password;
        }
    }
}
