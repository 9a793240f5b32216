/*
 * Produces a ProfileCacheDao by resolving the NibiDatabase provider and calling
 * DatabaseModule.INSTANCE.provideProfileCacheDao with the database, rejecting a null result.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.ProfileCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideProfileCacheDaoFactory implements Factory<ProfileCacheDao> {
  private final Provider<NibiDatabase> databaseProvider;

  /**
   * Private, so instances come only from create(), which takes the database provider.
   */
  private DatabaseModule_ProvideProfileCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ProfileCacheDao get() {
    // The database is resolved per call, so the DAO always comes from whatever the provider
    // currently yields.
    return provideProfileCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideProfileCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideProfileCacheDaoFactory(databaseProvider);
  }

  public static ProfileCacheDao provideProfileCacheDao(NibiDatabase database) {
    // Static so it can be used without a factory when a database is in hand.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideProfileCacheDao(database));
  }
}
