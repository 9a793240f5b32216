/*
 * Stand-in for Firebase Auth (com.google.firebase.auth), which is not served here: accounts live in memory
 * in this process; see FirebaseAuth. Only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed-in account. As with the real service, {@link #isEmailVerified} is what the user saw at sign-in or at the
 * last {@link #reload}.
 */
public class FirebaseUser {
    private static long lastIssuedAt;

    private final FirebaseAuth.Account account;
    private boolean emailVerified;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
        synchronized (FirebaseAuth.class) {
            this.emailVerified = account.emailVerified;
        }
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        return account.email;
    }

    public String getDisplayName() {
        synchronized (FirebaseAuth.class) {
            return account.displayName;
        }
    }

    public boolean isEmailVerified() {
        synchronized (FirebaseAuth.class) {
            return emailVerified;
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.class) {
            if (request.setsDisplayName) account.displayName = request.displayName;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        FirebaseAuth.sendVerification(account);
        return Tasks.forResult(null);
    }

    public Task<Void> reload() {
        synchronized (FirebaseAuth.class) {
            emailVerified = account.emailVerified;
        }
        return Tasks.forResult(null);
    }

    /**
     * A fresh token on every call: "stub." + base64url(JSON with uid, email, name, emailVerified, iat), the
     * format the replacement server reads.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        JSONObject claims = new JSONObject();
        try {
            synchronized (FirebaseAuth.class) {
                lastIssuedAt = Math.max(System.currentTimeMillis(), lastIssuedAt + 1);
                claims.put("uid", account.uid)
                        .put("email", account.email)
                        .put("name", account.displayName)
                        .put("emailVerified", account.emailVerified)
                        .put("iat", lastIssuedAt);
            }
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        byte[] json = claims.toString().getBytes(StandardCharsets.UTF_8);
        return Tasks.forResult(new GetTokenResult(
                "stub." + Base64.getUrlEncoder().withoutPadding().encodeToString(json)));
    }
}
