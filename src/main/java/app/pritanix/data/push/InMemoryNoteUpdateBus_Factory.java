/*
 * Creates InMemoryNoteUpdateBus objects, which need no dependencies. The factory holds no state,
 * so create() hands out one shared factory from a lazily loaded holder class, while each get()
 * builds a new bus.
 */
package app.pritanix.data.push;

import dagger.internal.Factory;

public final class InMemoryNoteUpdateBus_Factory implements Factory<InMemoryNoteUpdateBus> {
  @Override
  public InMemoryNoteUpdateBus get() {
    return newInstance();
  }

  public static InMemoryNoteUpdateBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static InMemoryNoteUpdateBus newInstance() {
    return new InMemoryNoteUpdateBus();
  }

  private static final class InstanceHolder {
    static final InMemoryNoteUpdateBus_Factory INSTANCE = new InMemoryNoteUpdateBus_Factory();
  }
}
