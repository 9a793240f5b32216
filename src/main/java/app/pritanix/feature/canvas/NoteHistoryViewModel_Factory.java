/*
 * Builds NoteHistoryViewModel objects from three providers: notes, identity and media. create
 * stores the providers, and each get() reads them in that order and passes the values to
 * newInstance, which calls the constructor directly. Nothing is cached between calls.
 */
package app.pritanix.feature.canvas;

import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.media.MediaRepository;
import app.pritanix.domain.note.NoteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NoteHistoryViewModel_Factory implements Factory<NoteHistoryViewModel> {
  private final Provider<NoteRepository> notesProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<MediaRepository> mediaProvider;

  private NoteHistoryViewModel_Factory(Provider<NoteRepository> notesProvider,
      Provider<IdentityRepository> identityProvider, Provider<MediaRepository> mediaProvider) {
    this.notesProvider = notesProvider;
    this.identityProvider = identityProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public NoteHistoryViewModel get() {
    // If a provider throws, the providers after it are not read and no view model is built.
    return newInstance(notesProvider.get(), identityProvider.get(), mediaProvider.get());
  }

  public static NoteHistoryViewModel_Factory create(Provider<NoteRepository> notesProvider,
      Provider<IdentityRepository> identityProvider, Provider<MediaRepository> mediaProvider) {
    return new NoteHistoryViewModel_Factory(notesProvider, identityProvider, mediaProvider);
  }

  /**
   * Direct constructor call taking ready dependencies, usable without providers.
   */
  public static NoteHistoryViewModel newInstance(NoteRepository notes, IdentityRepository identity,
      MediaRepository media) {
    return new NoteHistoryViewModel(notes, identity, media);
  }
}
