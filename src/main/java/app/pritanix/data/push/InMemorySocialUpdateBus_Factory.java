/*
 * Creates InMemorySocialUpdateBus objects with no dependencies. Because the factory is stateless,
 * create() returns a single shared factory kept in a nested holder class that loads on first use,
 * and each get() still constructs a fresh bus.
 */
package app.pritanix.data.push;

import dagger.internal.Factory;

public final class InMemorySocialUpdateBus_Factory implements Factory<InMemorySocialUpdateBus> {
  @Override
  public InMemorySocialUpdateBus get() {
    return newInstance();
  }

  public static InMemorySocialUpdateBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static InMemorySocialUpdateBus newInstance() {
    return new InMemorySocialUpdateBus();
  }

  private static final class InstanceHolder {
    static final InMemorySocialUpdateBus_Factory INSTANCE = new InMemorySocialUpdateBus_Factory();
  }
}
