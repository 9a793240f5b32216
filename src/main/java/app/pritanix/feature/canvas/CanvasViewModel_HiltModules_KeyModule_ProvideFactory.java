/*
 * Dagger factory for the KeyModule binding. create returns one shared instance from a nested
 * holder class, and get() boxes the constant true returned by KeyModule.provide().
 */
package app.pritanix.feature.canvas;

import dagger.internal.Factory;

public final class CanvasViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CanvasViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CanvasViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CanvasViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CanvasViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
