package app.pritanix.feature.conversations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that register {@link NewGroupViewModel} in the map of injectable viewModels.
 */
public final class NewGroupViewModel_HiltModules {
  private NewGroupViewModel_HiltModules() {
  }

  /**
   * Adds only the key entry. The boolean value carries no meaning beyond being present.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Provides the map key for {@link NewGroupViewModel}.
     */
    @Provides
    @IntoMap
    @LazyClassKey(NewGroupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds {@link NewGroupViewModel} as the {@link ViewModel} for its map key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NewGroupViewModel.class)
    public abstract ViewModel binds(NewGroupViewModel viewModel);
  }
}
