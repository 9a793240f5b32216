/*
 * Produces the NibiDatabase: get() resolves a Context, passes it to
 * DatabaseModule.INSTANCE.provideDatabase and rejects a null result.
 */
package app.pritanix.data.di;

import android.content.Context;

import app.pritanix.data.local.NibiDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<NibiDatabase> {
  private final Provider<Context> contextProvider;

  private DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NibiDatabase get() {
    // No instance is kept here, so each get() calls the module method anew.
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  public static NibiDatabase provideDatabase(Context context) {
    // The DAO factories in this package take their NibiDatabase through a Provider of this same
    // type.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
