/*
 * Assembles LiveSessionController objects for Dagger from ten providers. They cover the Android
 * Context, signaling, peer signing, the nudge and invite-answer buses, network changes, stickers,
 * live invites, app foreground state and identity. create stores the providers through the private
 * constructor, get resolves every one of them and passes the results to newInstance, and
 * newInstance calls the controller's constructor in the same fixed order. Nothing is resolved
 * until get runs, so each provider is consulted once per controller built.
 */
package app.pritanix.feature.live;

import android.content.Context;

import app.pritanix.domain.drawing.StickerRepository;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.live.LiveInviteAnswerBus;
import app.pritanix.domain.live.LiveInviteRepository;
import app.pritanix.domain.live.LiveSignalingRepository;
import app.pritanix.domain.live.NetworkChanges;
import app.pritanix.domain.live.PeerSigner;
import app.pritanix.domain.live.SignalNudgeBus;
import app.pritanix.domain.push.AppForeground;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveSessionController_Factory implements Factory<LiveSessionController> {
  /**
   * The Context binding supplied to create decides which Context the controller receives.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LiveSignalingRepository> signalingProvider;

  private final Provider<PeerSigner> signerProvider;

  private final Provider<SignalNudgeBus> nudgesProvider;

  private final Provider<NetworkChanges> networkChangesProvider;

  private final Provider<StickerRepository> stickersProvider;

  private final Provider<LiveInviteRepository> invitesProvider;

  private final Provider<LiveInviteAnswerBus> inviteAnswersProvider;

  private final Provider<AppForeground> foregroundProvider;

  private final Provider<IdentityRepository> identityRepositoryProvider;

  /**
   * Private, so create is the only way to obtain a factory; the constructor just keeps each
   * provider for later get calls.
   */
  private LiveSessionController_Factory(Provider<Context> contextProvider,
      Provider<LiveSignalingRepository> signalingProvider, Provider<PeerSigner> signerProvider,
      Provider<SignalNudgeBus> nudgesProvider, Provider<NetworkChanges> networkChangesProvider,
      Provider<StickerRepository> stickersProvider, Provider<LiveInviteRepository> invitesProvider,
      Provider<LiveInviteAnswerBus> inviteAnswersProvider, Provider<AppForeground> foregroundProvider,
      Provider<IdentityRepository> identityRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.signalingProvider = signalingProvider;
    this.signerProvider = signerProvider;
    this.nudgesProvider = nudgesProvider;
    this.networkChangesProvider = networkChangesProvider;
    this.stickersProvider = stickersProvider;
    this.invitesProvider = invitesProvider;
    this.inviteAnswersProvider = inviteAnswersProvider;
    this.foregroundProvider = foregroundProvider;
    this.identityRepositoryProvider = identityRepositoryProvider;
  }

  @Override
  public LiveSessionController get() {
    // Java evaluates the arguments left to right, so the ten providers are resolved in constructor
    // order. If any provider throws, construction stops before a controller exists and the later
    // providers are not called.
    return newInstance(contextProvider.get(), signalingProvider.get(), signerProvider.get(), nudgesProvider.get(), networkChangesProvider.get(), stickersProvider.get(), invitesProvider.get(), inviteAnswersProvider.get(), foregroundProvider.get(), identityRepositoryProvider.get());
  }

  /**
   * The parameter order mirrors the private constructor and newInstance, so the ten providers line
   * up by position.
   */
  public static LiveSessionController_Factory create(Provider<Context> contextProvider,
      Provider<LiveSignalingRepository> signalingProvider, Provider<PeerSigner> signerProvider,
      Provider<SignalNudgeBus> nudgesProvider, Provider<NetworkChanges> networkChangesProvider,
      Provider<StickerRepository> stickersProvider,
      Provider<LiveInviteRepository> invitesProvider,
      Provider<LiveInviteAnswerBus> inviteAnswersProvider,
      Provider<AppForeground> foregroundProvider,
      Provider<IdentityRepository> identityRepositoryProvider) {
    return new LiveSessionController_Factory(contextProvider, signalingProvider, signerProvider, nudgesProvider, networkChangesProvider, stickersProvider, invitesProvider, inviteAnswersProvider, foregroundProvider, identityRepositoryProvider);
  }

  /**
   * Builds a controller from already-resolved dependencies without touching any provider, passing
   * the arguments straight to the constructor in the order shown.
   */
  public static LiveSessionController newInstance(Context context,
      LiveSignalingRepository signaling, PeerSigner signer, SignalNudgeBus nudges,
      NetworkChanges networkChanges, StickerRepository stickers,
      LiveInviteRepository invites, LiveInviteAnswerBus inviteAnswers, AppForeground foreground,
      IdentityRepository identityRepository) {
    return new LiveSessionController(context, signaling, signer, nudges, networkChanges, stickers, invites, inviteAnswers, foreground, identityRepository);
  }
}
