/*
 * Fills the messaging service's injected fields before its onCreate work runs, then hands control
 * on to the Firebase base class. The component manager is created lazily, once per instance, under
 * a lock. Its component is cast to the injector type to set the fields, and a flag limits
 * injection to one pass.
 */
package app.pritanix.data.push;

import androidx.annotation.CallSuper;
import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The base Hilt puts under NibiMessagingService: it builds the service component and injects the
 * fields through {@link NibiMessagingService_GeneratedInjector} before the service's own onCreate.
 */
public abstract class Hilt_NibiMessagingService extends FirebaseMessagingService implements GeneratedComponentManagerHolder {
  /**
   * Volatile, so the unlocked first check in componentManager sees a fully built manager that
   * another thread stored.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Runs before super.onCreate, so the fields are set before any base-class work that might use
    // them.
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // The first check skips the lock once a manager exists. The second, inside the lock, stops two
    // threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // Set before the injector call, so a re-entrant inject() returns at once instead of
      // injecting twice.
      injected = true;
      ((NibiMessagingService_GeneratedInjector) this.generatedComponent()).injectNibiMessagingService(UnsafeCasts.<NibiMessagingService>unsafeCast(this));
    }
  }
}
