/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (this class only). The real one needs an
 * initialised FirebaseApp, the Firebase Installations service and Google Play services to issue a token, none
 * of which exist here. It is compiled from stubs/ and so comes before the firebase-messaging jar, whose
 * FirebaseMessagingService and RemoteMessage the app still uses as they are.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Issues this installation's push token: made once, kept until {@link #deleteToken}, after which the next
 * {@link #getToken} makes a new one. Nothing is ever pushed to it here.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            token = "stub-fcm:" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
