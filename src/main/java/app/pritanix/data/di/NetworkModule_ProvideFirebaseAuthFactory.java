/*
 * Produces FirebaseAuth from NetworkModule.INSTANCE.provideFirebaseAuth, which takes no inputs, so
 * the factory holds no state.
 */
package app.pritanix.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Calls through the NetworkModule singleton object to provide FirebaseAuth.
 */
public final class NetworkModule_ProvideFirebaseAuthFactory implements Factory<FirebaseAuth> {
  @Override
  public FirebaseAuth get() {
    return provideFirebaseAuth();
  }

  public static NetworkModule_ProvideFirebaseAuthFactory create() {
    // Always returns the same stateless factory held in InstanceHolder.
    return InstanceHolder.INSTANCE;
  }

  public static FirebaseAuth provideFirebaseAuth() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideFirebaseAuth());
  }

  private static final class InstanceHolder {
    /**
     * Built when InstanceHolder is first loaded, which happens on the first create() call.
     */
    static final NetworkModule_ProvideFirebaseAuthFactory INSTANCE = new NetworkModule_ProvideFirebaseAuthFactory();
  }
}
