/*
 * Produces an InvitationCacheDao: get() resolves the NibiDatabase provider and hands the database
 * to DatabaseModule.INSTANCE.provideInvitationCacheDao, whose result must not be null.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.InvitationCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideInvitationCacheDaoFactory implements Factory<InvitationCacheDao> {
  private final Provider<NibiDatabase> databaseProvider;

  /**
   * Private, so create() is the way to obtain a factory, taking the database provider as its only
   * input.
   */
  private DatabaseModule_ProvideInvitationCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public InvitationCacheDao get() {
    return provideInvitationCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideInvitationCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideInvitationCacheDaoFactory(databaseProvider);
  }

  public static InvitationCacheDao provideInvitationCacheDao(NibiDatabase database) {
    // checkNotNullFromProvides throws when the module returns null, so get() never yields null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideInvitationCacheDao(database));
  }
}
