/*
 * Supplies the IO CoroutineDispatcher from the DispatchersModule object. Both get and the static
 * provideIoDispatcher go through the same null check. create hands out one shared factory
 * instance.
 */
package app.pritanix.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Calls through the DispatchersModule singleton object to provide CoroutineDispatcher.
 */
public final class DispatchersModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static DispatchersModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    // Throws NullPointerException if the module method returns null, instead of passing null into
    // the graph.
    return Preconditions.checkNotNullFromProvides(DispatchersModule.INSTANCE.provideIoDispatcher());
  }

  /**
   * The holder class is loaded on the first create call, so the single instance is built lazily
   * without locking.
   */
  private static final class InstanceHolder {
    static final DispatchersModule_ProvideIoDispatcherFactory INSTANCE = new DispatchersModule_ProvideIoDispatcherFactory();
  }
}
