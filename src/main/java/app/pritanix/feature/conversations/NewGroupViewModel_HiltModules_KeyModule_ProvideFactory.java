/*
 * Supplies the Boolean map-key entry for NewGroupViewModel through one shared instance. Its get
 * boxes the true returned by KeyModule.provide.
 */
package app.pritanix.feature.conversations;

import dagger.internal.Factory;

public final class NewGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewGroupViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building INSTANCE until create first touches it, and the JVM's class
   * initialization makes that happen once even with concurrent callers.
   */
  private static final class InstanceHolder {
    static final NewGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
