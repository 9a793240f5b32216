/*
 * Dagger modules that register WidgetEntryViewModel under its lazy class key. BindsModule adds the
 * view model to a ViewModel map, and KeyModule adds true under the same key to a Boolean map.
 */
package app.pritanix.feature.widget;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WidgetEntryViewModel_HiltModules {
  private WidgetEntryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WidgetEntryViewModel.class)
    public abstract ViewModel binds(WidgetEntryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WidgetEntryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
