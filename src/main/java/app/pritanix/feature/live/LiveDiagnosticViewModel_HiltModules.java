/*
 * Registers LiveDiagnosticViewModel in two Dagger map multibindings under a lazy class-name key,
 * one entry holding the instance and one holding a constant flag.
 */
package app.pritanix.feature.live;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiveDiagnosticViewModel_HiltModules {
  private LiveDiagnosticViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    /**
     * Exposes the injected instance as a ViewModel entry under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LiveDiagnosticViewModel.class)
    public abstract ViewModel binds(LiveDiagnosticViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * Always true, so this map only records that the class is registered.
     */
    @Provides
    @IntoMap
    @LazyClassKey(LiveDiagnosticViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
