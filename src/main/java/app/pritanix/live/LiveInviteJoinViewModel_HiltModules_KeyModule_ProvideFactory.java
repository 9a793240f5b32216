/*
 * Serves as the Dagger factory for KeyModule's boolean map entry. get and the static provide both
 * forward to KeyModule.provide, so each returns true. create always returns the single instance
 * that InstanceHolder creates lazily.
 */
package app.pritanix.live;

import dagger.internal.Factory;

public final class LiveInviteJoinViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveInviteJoinViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveInviteJoinViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LiveInviteJoinViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveInviteJoinViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
