/*
 * Puts GroupViewModel into two Dagger map multibindings under a lazy class key: KeyModule adds a
 * true marker and BindsModule binds the injected GroupViewModel as a ViewModel.
 */
package app.pritanix.feature.conversations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupViewModel_HiltModules {
  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public static boolean provide() {
      // A constant marker; the key is what the map lookup uses.
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupViewModel.class)
    public abstract ViewModel binds(GroupViewModel vm);
  }

  private GroupViewModel_HiltModules() {
  }
}
