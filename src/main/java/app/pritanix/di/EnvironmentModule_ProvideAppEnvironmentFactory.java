/*
 * Exposes EnvironmentModule's AppEnvironment binding as a Dagger factory. get() takes the Context
 * from its provider and asks the module's INSTANCE to build the environment.
 */
package app.pritanix.di;

import android.content.Context;

import app.pritanix.core.environment.AppEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EnvironmentModule_ProvideAppEnvironmentFactory implements Factory<AppEnvironment> {
  private final Provider<Context> contextProvider;

  private EnvironmentModule_ProvideAppEnvironmentFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppEnvironment get() {
    return provideAppEnvironment(contextProvider.get());
  }

  public static EnvironmentModule_ProvideAppEnvironmentFactory create(
      Provider<Context> contextProvider) {
    return new EnvironmentModule_ProvideAppEnvironmentFactory(contextProvider);
  }

  public static AppEnvironment provideAppEnvironment(Context context) {
    // checkNotNullFromProvides throws if the module returns null, so callers never receive a null
    // AppEnvironment from this path.
    return Preconditions.checkNotNullFromProvides(EnvironmentModule.INSTANCE.provideAppEnvironment(context));
  }
}
