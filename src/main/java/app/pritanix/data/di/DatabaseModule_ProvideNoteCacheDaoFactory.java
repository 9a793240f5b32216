/*
 * Produces a NoteCacheDao by resolving the NibiDatabase provider on every get() and passing the
 * database to DatabaseModule.INSTANCE.provideNoteCacheDao.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.NoteCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideNoteCacheDaoFactory implements Factory<NoteCacheDao> {
  /**
   * Resolved lazily: create() only stores this provider and does not touch the database.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideNoteCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public NoteCacheDao get() {
    return provideNoteCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideNoteCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideNoteCacheDaoFactory(databaseProvider);
  }

  public static NoteCacheDao provideNoteCacheDao(NibiDatabase database) {
    // A null from the module becomes an exception here rather than a null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideNoteCacheDao(database));
  }
}
