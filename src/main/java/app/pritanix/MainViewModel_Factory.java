/*
 * Builds a MainViewModel from seven injected dependencies. The factory holds one provider per
 * constructor argument. get pulls a value from every provider in constructor order and hands them
 * to newInstance, which calls the MainViewModel constructor directly. The constructor is private,
 * so create is the only way to obtain a factory. newInstance can also be used on its own when the
 * seven dependencies are already in hand.
 */
package app.pritanix;

import app.pritanix.data.push.LiveInviteCoordinator;
import app.pritanix.data.push.PushTokenScheduler;
import app.pritanix.domain.conversation.ConversationRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.invitation.InvitationRepository;
import app.pritanix.domain.update.ReleaseRepository;
import app.pritanix.feature.live.LiveSessionController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<IdentityRepository> identityRepositoryProvider;

  private final Provider<PushTokenScheduler> pushTokenSchedulerProvider;

  /**
   * Supplies the relationships constructor argument, whose type is InvitationRepository.
   */
  private final Provider<InvitationRepository> relationshipsProvider;

  private final Provider<ConversationRepository> conversationsProvider;

  private final Provider<LiveInviteCoordinator> liveInvitesProvider;

  private final Provider<LiveSessionController> liveProvider;

  private final Provider<ReleaseRepository> releasesProvider;

  private MainViewModel_Factory(Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PushTokenScheduler> pushTokenSchedulerProvider,
      Provider<InvitationRepository> relationshipsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider,
      Provider<LiveSessionController> liveProvider, Provider<ReleaseRepository> releasesProvider) {
    this.identityRepositoryProvider = identityRepositoryProvider;
    this.pushTokenSchedulerProvider = pushTokenSchedulerProvider;
    this.relationshipsProvider = relationshipsProvider;
    this.conversationsProvider = conversationsProvider;
    this.liveInvitesProvider = liveInvitesProvider;
    this.liveProvider = liveProvider;
    this.releasesProvider = releasesProvider;
  }

  /**
   * Pulls one value from each of the seven providers on every call and builds a new MainViewModel
   * from them, so this method never hands back the same view model twice.
   */
  @Override
  public MainViewModel get() {
    return newInstance(identityRepositoryProvider.get(), pushTokenSchedulerProvider.get(), relationshipsProvider.get(), conversationsProvider.get(), liveInvitesProvider.get(), liveProvider.get(), releasesProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PushTokenScheduler> pushTokenSchedulerProvider,
      Provider<InvitationRepository> relationshipsProvider,
      Provider<ConversationRepository> conversationsProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider,
      Provider<LiveSessionController> liveProvider, Provider<ReleaseRepository> releasesProvider) {
    return new MainViewModel_Factory(identityRepositoryProvider, pushTokenSchedulerProvider, relationshipsProvider, conversationsProvider, liveInvitesProvider, liveProvider, releasesProvider);
  }

  /**
   * Skips the providers, so callers that already hold the dependencies can build the view model
   * themselves; the parameter order mirrors the MainViewModel constructor.
   */
  public static MainViewModel newInstance(IdentityRepository identityRepository,
      PushTokenScheduler pushTokenScheduler, InvitationRepository relationships,
      ConversationRepository conversations, LiveInviteCoordinator liveInvites,
      LiveSessionController live, ReleaseRepository releases) {
    return new MainViewModel(identityRepository, pushTokenScheduler, relationships, conversations, liveInvites, live, releases);
  }
}
