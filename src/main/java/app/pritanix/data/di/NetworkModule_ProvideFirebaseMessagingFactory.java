/*
 * Produces FirebaseMessaging from NetworkModule.INSTANCE.provideFirebaseMessaging, which takes no
 * inputs, so this factory holds no providers or fields.
 */
package app.pritanix.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Calls through the NetworkModule singleton object to provide FirebaseMessaging.
 */
public final class NetworkModule_ProvideFirebaseMessagingFactory implements Factory<FirebaseMessaging> {
  @Override
  public FirebaseMessaging get() {
    return provideFirebaseMessaging();
  }

  public static NetworkModule_ProvideFirebaseMessagingFactory create() {
    // Every call returns the shared instance from InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static FirebaseMessaging provideFirebaseMessaging() {
    // Throws if the module returns null, so get() never yields null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFirebaseMessaging());
  }

  private static final class InstanceHolder {
    static final NetworkModule_ProvideFirebaseMessagingFactory INSTANCE = new NetworkModule_ProvideFirebaseMessagingFactory();
  }
}
