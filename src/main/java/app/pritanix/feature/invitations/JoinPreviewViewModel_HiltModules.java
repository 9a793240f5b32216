package app.pritanix.feature.invitations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that register {@link JoinPreviewViewModel} in the map of injectable viewModels.
 */
public final class JoinPreviewViewModel_HiltModules {
  private JoinPreviewViewModel_HiltModules() {
  }

  /**
   * Adds only the key entry. The boolean value carries no meaning beyond being present in the map.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Provides the map key for {@link JoinPreviewViewModel}.
     */
    @Provides
    @IntoMap
    @LazyClassKey(JoinPreviewViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds {@link JoinPreviewViewModel} as the {@link ViewModel} for its map key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(JoinPreviewViewModel.class)
    public abstract ViewModel binds(JoinPreviewViewModel viewModel);
  }
}
