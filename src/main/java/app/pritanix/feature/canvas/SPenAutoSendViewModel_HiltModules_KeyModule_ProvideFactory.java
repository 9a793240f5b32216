/*
 * Supplies the boolean marker for SPenAutoSendViewModel's map entry by delegating to
 * KeyModule.provide, while create hands out one shared factory kept in a nested holder class.
 */
package app.pritanix.feature.canvas;

import dagger.internal.Factory;

public final class SPenAutoSendViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SPenAutoSendViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SPenAutoSendViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built once, when InstanceHolder is first loaded on the first create call.
     */
    static final SPenAutoSendViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SPenAutoSendViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
