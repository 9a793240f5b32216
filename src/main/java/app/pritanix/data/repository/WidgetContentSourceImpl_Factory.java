/*
 * Supplies Dagger with WidgetContentSourceImpl objects built from four domain repositories
 * (conversations, notes, invitations, identity) and a CoroutineDispatcher. create stores the five
 * providers, and every get() call asks each provider once and hands the results to newInstance,
 * which calls the constructor directly. newInstance can also be called on its own with ready-made
 * dependencies, skipping the providers entirely.
 */
package app.pritanix.data.repository;

import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.note.NoteRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class WidgetContentSourceImpl_Factory implements Factory<WidgetContentSourceImpl> {
  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<NoteRepository> notesProvider;

  private final Provider<InvitationRepository> invitationsProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  /**
   * Private: callers go through create, and the body only copies the five providers into fields.
   */
  private WidgetContentSourceImpl_Factory(
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.conversationsProvider = conversationsProvider;
    this.notesProvider = notesProvider;
    this.invitationsProvider = invitationsProvider;
    this.identityProvider = identityProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public WidgetContentSourceImpl get() {
    // No result is cached here, so a second get() asks all five providers again and builds a new
    // WidgetContentSourceImpl, unless a provider hands back a shared instance.
    return newInstance(conversationsProvider.get(), notesProvider.get(), invitationsProvider.get(), identityProvider.get(), ioProvider.get());
  }

  public static WidgetContentSourceImpl_Factory create(
      Provider<ConversationRepository> conversationsProvider,
      Provider<NoteRepository> notesProvider,
      Provider<InvitationRepository> invitationsProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new WidgetContentSourceImpl_Factory(conversationsProvider, notesProvider, invitationsProvider, identityProvider, ioProvider);
  }

  /**
   * Plain constructor call, usable without providers, for example to build the source from fixed
   * repositories.
   */
  public static WidgetContentSourceImpl newInstance(ConversationRepository conversations,
      NoteRepository notes, InvitationRepository invitations, IdentityRepository identity,
      CoroutineDispatcher io) {
    return new WidgetContentSourceImpl(conversations, notes, invitations, identity, io);
  }
}
