/*
 * Registers PartneredViewModel in two Dagger map multibindings keyed lazily by the class's name:
 * one maps to the instance and one maps to a constant flag.
 */
package app.pritanix.feature.invitations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PartneredViewModel_HiltModules {
  private PartneredViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Adds the injected view model to the ViewModel map with no method body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PartneredViewModel.class)
    public abstract ViewModel binds(PartneredViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * Returns a constant, so only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PartneredViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
