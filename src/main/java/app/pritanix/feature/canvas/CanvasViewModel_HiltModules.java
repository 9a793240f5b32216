/*
 * Registers CanvasViewModel with Hilt's view-model maps. BindsModule maps the CanvasViewModel
 * class key to the view model typed as a ViewModel, and KeyModule puts true under the same key.
 * Neither class can be instantiated, because both constructors are private.
 */
package app.pritanix.feature.canvas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CanvasViewModel_HiltModules {
  private CanvasViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CanvasViewModel.class)
    public abstract ViewModel binds(CanvasViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CanvasViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
