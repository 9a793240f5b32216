/*
 * Registers ColourPickerViewModel with Hilt's view-model maps. BindsModule maps the
 * ColourPickerViewModel class key to the view model typed as a ViewModel, and KeyModule stores
 * true under that same key. The private constructors keep both classes from being instantiated.
 */
package app.pritanix.feature.canvas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ColourPickerViewModel_HiltModules {
  private ColourPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ColourPickerViewModel.class)
    public abstract ViewModel binds(ColourPickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ColourPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
