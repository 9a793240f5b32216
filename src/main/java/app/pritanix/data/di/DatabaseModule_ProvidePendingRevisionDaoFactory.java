/*
 * Produces a PendingRevisionDao: each get() resolves the NibiDatabase provider and passes the
 * database to DatabaseModule.INSTANCE.providePendingRevisionDao.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.PendingRevisionDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvidePendingRevisionDaoFactory implements Factory<PendingRevisionDao> {
  /**
   * Kept as a provider so that building the factory does not open or resolve the database.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvidePendingRevisionDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PendingRevisionDao get() {
    // No DAO is cached, so repeated calls run the module method each time.
    return providePendingRevisionDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePendingRevisionDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePendingRevisionDaoFactory(databaseProvider);
  }

  public static PendingRevisionDao providePendingRevisionDao(NibiDatabase database) {
    // checkNotNullFromProvides turns a null module result into an exception.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePendingRevisionDao(database));
  }
}
