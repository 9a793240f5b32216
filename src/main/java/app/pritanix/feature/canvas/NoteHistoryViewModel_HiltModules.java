/*
 * Registers NoteHistoryViewModel with Hilt's view-model maps. BindsModule maps the
 * NoteHistoryViewModel class key to the view model typed as a ViewModel, and KeyModule stores true
 * under the same key. The private constructors keep both classes from being instantiated.
 */
package app.pritanix.feature.canvas;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NoteHistoryViewModel_HiltModules {
  private NoteHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NoteHistoryViewModel.class)
    public abstract ViewModel binds(NoteHistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NoteHistoryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
