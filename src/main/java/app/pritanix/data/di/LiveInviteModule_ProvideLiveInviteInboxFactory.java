/*
 * Produces a LiveInviteInbox from LiveInviteModule.INSTANCE.provideLiveInviteInbox, which takes no
 * inputs, so this factory holds no providers and no state.
 */
package app.pritanix.data.di;

import app.pritanix.domain.live.LiveInviteInbox;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Calls through the LiveInviteModule singleton object to provide LiveInviteInbox.
 */
public final class LiveInviteModule_ProvideLiveInviteInboxFactory implements Factory<LiveInviteInbox> {
  @Override
  public LiveInviteInbox get() {
    return provideLiveInviteInbox();
  }

  /**
   * Returns the one shared factory; with no state to hold, a single instance serves every caller.
   */
  public static LiveInviteModule_ProvideLiveInviteInboxFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LiveInviteInbox provideLiveInviteInbox() {
    return Preconditions.checkNotNullFromProvides(LiveInviteModule.INSTANCE.provideLiveInviteInbox());
  }

  /**
   * The nested class is initialised on first access, so INSTANCE is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final LiveInviteModule_ProvideLiveInviteInboxFactory INSTANCE = new LiveInviteModule_ProvideLiveInviteInboxFactory();
  }
}
