/*
 * Supplies LiveInviteCoordinator instances from five providers: a LiveInviteInbox, a
 * LiveInviteSurface, a LiveInviteRepository, an AppForeground and a LiveInviteAnswerBus. get()
 * reads each provider once, in that order, and passes the results by position to newInstance,
 * which calls the constructor. The constructor is private, so create() is the only way to get a
 * factory.
 */
package app.pritanix.data.push;

import app.pritanix.domain.live.LiveInviteAnswerBus;
import app.pritanix.domain.live.LiveInviteInbox;
import app.pritanix.domain.live.LiveInviteRepository;
import app.pritanix.domain.push.AppForeground;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveInviteCoordinator_Factory implements Factory<LiveInviteCoordinator> {
  private final Provider<LiveInviteInbox> inboxProvider;

  /**
   * The field is named for notifications but is typed by the LiveInviteSurface interface, so
   * whatever binding provides that interface is what the coordinator receives.
   */
  private final Provider<LiveInviteSurface> notificationsProvider;

  private final Provider<LiveInviteRepository> repositoryProvider;

  private final Provider<AppForeground> foregroundProvider;

  private final Provider<LiveInviteAnswerBus> answersProvider;

  private LiveInviteCoordinator_Factory(Provider<LiveInviteInbox> inboxProvider,
      Provider<LiveInviteSurface> notificationsProvider,
      Provider<LiveInviteRepository> repositoryProvider, Provider<AppForeground> foregroundProvider,
      Provider<LiveInviteAnswerBus> answersProvider) {
    this.inboxProvider = inboxProvider;
    this.notificationsProvider = notificationsProvider;
    this.repositoryProvider = repositoryProvider;
    this.foregroundProvider = foregroundProvider;
    this.answersProvider = answersProvider;
  }

  @Override
  public LiveInviteCoordinator get() {
    // The argument order must match the constructor: inbox, surface, repository, foreground,
    // answers. All five types differ, so a swap fails to compile instead of silently mixing them
    // up.
    return newInstance(inboxProvider.get(), notificationsProvider.get(), repositoryProvider.get(), foregroundProvider.get(), answersProvider.get());
  }

  public static LiveInviteCoordinator_Factory create(Provider<LiveInviteInbox> inboxProvider,
      Provider<LiveInviteSurface> notificationsProvider,
      Provider<LiveInviteRepository> repositoryProvider, Provider<AppForeground> foregroundProvider,
      Provider<LiveInviteAnswerBus> answersProvider) {
    return new LiveInviteCoordinator_Factory(inboxProvider, notificationsProvider, repositoryProvider, foregroundProvider, answersProvider);
  }

  public static LiveInviteCoordinator newInstance(LiveInviteInbox inbox,
      LiveInviteSurface notifications, LiveInviteRepository repository, AppForeground foreground,
      LiveInviteAnswerBus answers) {
    return new LiveInviteCoordinator(inbox, notifications, repository, foreground, answers);
  }
}
