/*
 * Produces a PeerProfileCacheDao: get() resolves the NibiDatabase provider, forwards the database
 * to DatabaseModule.INSTANCE.providePeerProfileCacheDao and null-checks what comes back.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.PeerProfileCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvidePeerProfileCacheDaoFactory implements Factory<PeerProfileCacheDao> {
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvidePeerProfileCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public PeerProfileCacheDao get() {
    // Each call re-resolves the database and re-invokes the module, and nothing is stored between
    // calls.
    return providePeerProfileCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvidePeerProfileCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvidePeerProfileCacheDaoFactory(databaseProvider);
  }

  public static PeerProfileCacheDao providePeerProfileCacheDao(NibiDatabase database) {
    // Static so the module can be called with a database the caller already holds, without going
    // through the factory.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePeerProfileCacheDao(database));
  }
}
