/*
 * Registers SPenAutoSendViewModel in two Dagger map multibindings under a lazy class key:
 * KeyModule contributes a true marker and BindsModule contributes the injected view model as a
 * ViewModel.
 */
package app.pritanix.feature.canvas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SPenAutoSendViewModel_HiltModules {
  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SPenAutoSendViewModel.class)
    public static boolean provide() {
      // The value only marks the key as present; the map key carries the meaning.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SPenAutoSendViewModel.class)
    public abstract ViewModel binds(SPenAutoSendViewModel vm);
  }

  private SPenAutoSendViewModel_HiltModules() {
  }
}
