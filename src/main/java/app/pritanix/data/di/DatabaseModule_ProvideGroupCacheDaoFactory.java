/*
 * Produces a GroupCacheDao from the NibiDatabase: each get() resolves the database provider and
 * calls DatabaseModule.INSTANCE.provideGroupCacheDao with it.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.GroupCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideGroupCacheDaoFactory implements Factory<GroupCacheDao> {
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideGroupCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public GroupCacheDao get() {
    // The database is fetched on each call and the DAO is not cached, so two get() calls make two
    // module calls.
    return provideGroupCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideGroupCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideGroupCacheDaoFactory(databaseProvider);
  }

  public static GroupCacheDao provideGroupCacheDao(NibiDatabase database) {
    // Usable without a factory instance when the database is already at hand; a null result
    // throws.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupCacheDao(database));
  }
}
