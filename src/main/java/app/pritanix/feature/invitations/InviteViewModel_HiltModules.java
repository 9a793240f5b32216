package app.pritanix.feature.invitations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that register {@link InviteViewModel} in the map of injectable viewModels.
 */
public final class InviteViewModel_HiltModules {
  private InviteViewModel_HiltModules() {
  }

  /**
   * Adds only the key entry for InviteViewModel. The boolean marks presence, and its value means
   * nothing else.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Provides the map key for {@link InviteViewModel}.
     */
    @Provides
    @IntoMap
    @LazyClassKey(InviteViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds {@link InviteViewModel} as the {@link ViewModel} for its map key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(InviteViewModel.class)
    public abstract ViewModel binds(InviteViewModel viewModel);
  }
}
