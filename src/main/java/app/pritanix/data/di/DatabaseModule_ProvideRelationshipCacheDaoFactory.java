/*
 * Produces a RelationshipCacheDao: get() resolves the NibiDatabase provider and hands the database
 * to DatabaseModule.INSTANCE.provideRelationshipCacheDao, which must not return null.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.RelationshipCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideRelationshipCacheDaoFactory implements Factory<RelationshipCacheDao> {
  /**
   * A provider rather than a database, so lookup waits until get() and happens again on each call.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideRelationshipCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RelationshipCacheDao get() {
    // Nothing is cached between calls; each one re-runs the module method.
    return provideRelationshipCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideRelationshipCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideRelationshipCacheDaoFactory(databaseProvider);
  }

  public static RelationshipCacheDao provideRelationshipCacheDao(NibiDatabase database) {
    // A null from the module throws here rather than reaching callers.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideRelationshipCacheDao(database));
  }
}
