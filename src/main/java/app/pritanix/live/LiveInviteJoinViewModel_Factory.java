/*
 * Builds LiveInviteJoinViewModel instances for Dagger from four providers: the invite coordinator,
 * the session controller, the identity repository and the invite repository. create stores the
 * providers once, when the graph is wired. get then resolves each provider again on every call and
 * passes the results, in constructor order, to newInstance, which calls the view model constructor
 * directly. Nothing is cached in this factory, so whether view models share the four collaborators
 * depends on each provider's own scope.
 */
package app.pritanix.live;

import app.pritanix.data.push.LiveInviteCoordinator;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.live.LiveInviteRepository;
import app.pritanix.feature.live.LiveSessionController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveInviteJoinViewModel_Factory implements Factory<LiveInviteJoinViewModel> {
  private final Provider<LiveInviteCoordinator> coordinatorProvider;

  private final Provider<LiveSessionController> controllerProvider;

  private final Provider<IdentityRepository> identityProvider;

  private final Provider<LiveInviteRepository> invitesProvider;

  private LiveInviteJoinViewModel_Factory(Provider<LiveInviteCoordinator> coordinatorProvider,
      Provider<LiveSessionController> controllerProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<LiveInviteRepository> invitesProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.controllerProvider = controllerProvider;
    this.identityProvider = identityProvider;
    this.invitesProvider = invitesProvider;
  }

  @Override
  public LiveInviteJoinViewModel get() {
    // Each call builds a new view model, even when the providers return the same collaborators.
    return newInstance(coordinatorProvider.get(), controllerProvider.get(), identityProvider.get(), invitesProvider.get());
  }

  public static LiveInviteJoinViewModel_Factory create(
      Provider<LiveInviteCoordinator> coordinatorProvider,
      Provider<LiveSessionController> controllerProvider,
      Provider<IdentityRepository> identityProvider,
      Provider<LiveInviteRepository> invitesProvider) {
    return new LiveInviteJoinViewModel_Factory(coordinatorProvider, controllerProvider, identityProvider, invitesProvider);
  }

  public static LiveInviteJoinViewModel newInstance(LiveInviteCoordinator coordinator,
      LiveSessionController controller, IdentityRepository identity,
      LiveInviteRepository invites) {
    return new LiveInviteJoinViewModel(coordinator, controller, identity, invites);
  }
}
