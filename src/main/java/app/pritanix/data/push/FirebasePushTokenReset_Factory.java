/*
 * Builds FirebasePushTokenReset objects for dependency injection. get() takes a PushTokenScheduler
 * and a FirebaseMessaging from the two stored providers and passes them to newInstance, which
 * calls the constructor. The constructor is private, so create() is the only way to get a factory.
 * newInstance lets callers that already hold both objects skip the providers.
 */
package app.pritanix.data.push;

import com.google.firebase.messaging.FirebaseMessaging;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirebasePushTokenReset_Factory implements Factory<FirebasePushTokenReset> {
  private final Provider<PushTokenScheduler> schedulerProvider;

  private final Provider<FirebaseMessaging> messagingProvider;

  private FirebasePushTokenReset_Factory(Provider<PushTokenScheduler> schedulerProvider,
      Provider<FirebaseMessaging> messagingProvider) {
    this.schedulerProvider = schedulerProvider;
    this.messagingProvider = messagingProvider;
  }

  @Override
  public FirebasePushTokenReset get() {
    return newInstance(schedulerProvider.get(), messagingProvider.get());
  }

  public static FirebasePushTokenReset_Factory create(
      Provider<PushTokenScheduler> schedulerProvider,
      Provider<FirebaseMessaging> messagingProvider) {
    return new FirebasePushTokenReset_Factory(schedulerProvider, messagingProvider);
  }

  public static FirebasePushTokenReset newInstance(PushTokenScheduler scheduler,
      FirebaseMessaging messaging) {
    return new FirebasePushTokenReset(scheduler, messaging);
  }
}
