/*
 * Holds the application-wide component and fills NibiApplication's fields from it. The component
 * is built through the supplier on first request. onCreate calls hiltInternalInject, which reaches
 * that component through generatedComponent.
 */
package app.pritanix;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt puts under NibiApplication: it builds the singleton component from
 * {@link DaggerNibiApplication_HiltComponents_SingletonC} and injects the application's fields
 * before its own onCreate runs.
 */
public abstract class Hilt_NibiApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  /**
   * The manager calls this supplier only when the component is first requested, so the builder
   * runs once the application object exists and can pass itself as the context.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerNibiApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_NibiApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // A subclass overriding onCreate must call super, as CallSuper marks, or its fields are never
    // injected.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      // Setting the flag first makes any later call a no-op.
      injected = true;
      ((NibiApplication_GeneratedInjector) generatedComponent()).injectNibiApplication(UnsafeCasts.<NibiApplication>unsafeCast(this));
    }
  }
}
