/*
 * Builds SettingsViewModel instances for Dagger from four providers: the identity, photo, media
 * and outbox repositories. create stores the providers once. get resolves each provider again on
 * every call and passes the results, in constructor order, to newInstance, which calls the view
 * model constructor directly. Callers that already hold all four repositories can call newInstance
 * and skip the providers. Nothing is cached here, so sharing of repositories between view models
 * depends on the providers' own scope.
 */
package app.pritanix.settings;

import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.outbox.OutboxRepository;
import app.pritanix.domain.photo.PhotoRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<IdentityRepository> identityRepositoryProvider;

  private final Provider<PhotoRepository> photoRepositoryProvider;

  private final Provider<MediaRepository> mediaRepositoryProvider;

  private final Provider<OutboxRepository> outboxProvider;

  private SettingsViewModel_Factory(Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider,
      Provider<OutboxRepository> outboxProvider) {
    this.identityRepositoryProvider = identityRepositoryProvider;
    this.photoRepositoryProvider = photoRepositoryProvider;
    this.mediaRepositoryProvider = mediaRepositoryProvider;
    this.outboxProvider = outboxProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Each call yields a new SettingsViewModel, even when the providers return the same
    // repositories.
    return newInstance(identityRepositoryProvider.get(), photoRepositoryProvider.get(), mediaRepositoryProvider.get(), outboxProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PhotoRepository> photoRepositoryProvider,
      Provider<MediaRepository> mediaRepositoryProvider,
      Provider<OutboxRepository> outboxProvider) {
    return new SettingsViewModel_Factory(identityRepositoryProvider, photoRepositoryProvider, mediaRepositoryProvider, outboxProvider);
  }

  public static SettingsViewModel newInstance(IdentityRepository identityRepository,
      PhotoRepository photoRepository, MediaRepository mediaRepository, OutboxRepository outbox) {
    return new SettingsViewModel(identityRepository, photoRepository, mediaRepository, outbox);
  }
}
