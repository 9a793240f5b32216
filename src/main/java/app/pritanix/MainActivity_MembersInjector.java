/*
 * Fills MainActivity's live and liveInvites fields from two providers. injectMembers takes one
 * value from each provider per call, in that order, and passes it to a public static setter, which
 * other wiring can also call directly.
 */
package app.pritanix;

import app.pritanix.data.push.LiveInviteCoordinator;
import app.pritanix.feature.live.LiveSessionController;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<LiveSessionController> liveProvider;

  private final Provider<LiveInviteCoordinator> liveInvitesProvider;

  private MainActivity_MembersInjector(Provider<LiveSessionController> liveProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider) {
    this.liveProvider = liveProvider;
    this.liveInvitesProvider = liveInvitesProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // get is called on every injection, so whether activities share one controller depends only on
    // how the provider is scoped.
    injectLive(instance, liveProvider.get());
    injectLiveInvites(instance, liveInvitesProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<LiveSessionController> liveProvider,
      Provider<LiveInviteCoordinator> liveInvitesProvider) {
    return new MainActivity_MembersInjector(liveProvider, liveInvitesProvider);
  }

  public static void injectLive(MainActivity instance, LiveSessionController live) {
    instance.live = live;
  }

  public static void injectLiveInvites(MainActivity instance, LiveInviteCoordinator liveInvites) {
    instance.liveInvites = liveInvites;
  }
}
