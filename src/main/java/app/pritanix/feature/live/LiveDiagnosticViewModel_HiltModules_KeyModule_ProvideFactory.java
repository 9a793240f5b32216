/*
 * Supplies the constant flag for LiveDiagnosticViewModel's key-map entry through one shared
 * factory instance. get boxes the result of provide, which defers to KeyModule.provide.
 */
package app.pritanix.feature.live;

import dagger.internal.Factory;

public final class LiveDiagnosticViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveDiagnosticViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveDiagnosticViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom creates the instance lazily on the first create call, and class
   * initialization makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    static final LiveDiagnosticViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveDiagnosticViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
