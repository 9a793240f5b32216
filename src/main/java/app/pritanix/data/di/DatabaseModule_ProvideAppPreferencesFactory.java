/*
 * Produces AppPreferences for the dependency graph: get() pulls a Context from the held provider
 * and passes it to DatabaseModule.INSTANCE.provideAppPreferences, and the result is null-checked
 * before it is returned.
 */
package app.pritanix.data.di;

import android.content.Context;

import app.pritanix.data.preferences.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideAppPreferencesFactory implements Factory<AppPreferences> {
  private final Provider<Context> contextProvider;

  private DatabaseModule_ProvideAppPreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppPreferences get() {
    // Nothing is cached here, so every get() asks the provider for a Context and calls the module
    // method again.
    return provideAppPreferences(contextProvider.get());
  }

  public static DatabaseModule_ProvideAppPreferencesFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideAppPreferencesFactory(contextProvider);
  }

  public static AppPreferences provideAppPreferences(Context context) {
    // checkNotNullFromProvides throws when the module returns null, so a null never reaches the
    // caller.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAppPreferences(context));
  }
}
