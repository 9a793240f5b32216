/*
 * Produces a ConversationCacheDao: each get() resolves the NibiDatabase provider and hands the
 * database to DatabaseModule.INSTANCE.provideConversationCacheDao.
 */
package app.pritanix.data.di;

import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.ConversationCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DatabaseModule_ProvideConversationCacheDaoFactory implements Factory<ConversationCacheDao> {
  /**
   * A provider is kept instead of a database, so the database is resolved only when get() runs,
   * not when the factory is built.
   */
  private final Provider<NibiDatabase> databaseProvider;

  private DatabaseModule_ProvideConversationCacheDaoFactory(Provider<NibiDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ConversationCacheDao get() {
    return provideConversationCacheDao(databaseProvider.get());
  }

  public static DatabaseModule_ProvideConversationCacheDaoFactory create(Provider<NibiDatabase> databaseProvider) {
    return new DatabaseModule_ProvideConversationCacheDaoFactory(databaseProvider);
  }

  public static ConversationCacheDao provideConversationCacheDao(NibiDatabase database) {
    // Static, so a caller that already holds a database can skip the factory; a null from the
    // module raises an exception.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideConversationCacheDao(database));
  }
}
