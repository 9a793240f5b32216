/*
 * Produces a SyncStateDao by resolving the NibiDatabase provider on each get() and passing the
 * database to DatabaseModule.INSTANCE.provideSyncStateDao.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.SyncStateDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideSyncStateDaoFactory implements Factory<SyncStateDao> {
  /**
   * Holding the provider keeps create() from resolving the database early.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideSyncStateDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SyncStateDao get() {
    return provideSyncStateDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideSyncStateDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideSyncStateDaoFactory(databaseProvider);
  }

  public static SyncStateDao provideSyncStateDao(NibiDatabase database) {
    // Throws when the module returns null, so callers never see a null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideSyncStateDao(database));
  }
}
