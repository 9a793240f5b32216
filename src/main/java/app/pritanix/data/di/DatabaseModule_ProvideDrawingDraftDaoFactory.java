/*
 * Produces a DrawingDraftDao: get() resolves the NibiDatabase provider, passes the database to
 * DatabaseModule.INSTANCE.provideDrawingDraftDao and null-checks the result.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.DrawingDraftDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideDrawingDraftDaoFactory implements Factory<DrawingDraftDao> {
  /**
   * Stored as a provider so the database is looked up at get() time, not when create() builds the
   * factory.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideDrawingDraftDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DrawingDraftDao get() {
    return provideDrawingDraftDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideDrawingDraftDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideDrawingDraftDaoFactory(databaseProvider);
  }

  public static DrawingDraftDao provideDrawingDraftDao(NibiDatabase database) {
    // Throws instead of returning null if the module yields no DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDrawingDraftDao(database));
  }
}
