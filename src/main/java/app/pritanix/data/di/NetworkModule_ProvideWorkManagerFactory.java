/*
 * Supplies a WorkManager to Dagger: get() asks contextProvider for a Context on every call and
 * passes it to the static provideWorkManager, which delegates to NetworkModule.INSTANCE and checks
 * the result for null.
 */
package app.pritanix.data.di;

import android.content.Context;
import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Calls through the NetworkModule singleton object to provide WorkManager.
 */
public final class NetworkModule_ProvideWorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  private NetworkModule_ProvideWorkManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkManager get() {
    return provideWorkManager(contextProvider.get());
  }

  public static NetworkModule_ProvideWorkManagerFactory create(Provider<Context> contextProvider) {
    return new NetworkModule_ProvideWorkManagerFactory(contextProvider);
  }

  public static WorkManager provideWorkManager(Context context) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, so
    // callers never receive null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWorkManager(context));
  }
}
