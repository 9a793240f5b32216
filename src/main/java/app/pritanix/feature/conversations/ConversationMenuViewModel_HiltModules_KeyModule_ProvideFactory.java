/*
 * Wraps ConversationMenuViewModel's map marker in a Dagger Factory: get boxes the result of
 * provide, which defers to KeyModule.provide, and create always returns the single instance from
 * InstanceHolder.
 */
package app.pritanix.feature.conversations;

import dagger.internal.Factory;

public final class ConversationMenuViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ConversationMenuViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ConversationMenuViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ConversationMenuViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ConversationMenuViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
