/*
 * Registers PreviewViewModel in two Dagger map multibindings under a lazy class-name key: the
 * instance goes in as a ViewModel and a constant flag goes in beside it.
 */
package app.pritanix.feature.invitations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PreviewViewModel_HiltModules {
  private PreviewViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Maps the class key to the injected instance.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PreviewViewModel.class)
    public abstract ViewModel binds(PreviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * The constant true means only the key's presence in this map is informative.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PreviewViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
