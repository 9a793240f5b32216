/*
 * Supplies InMemoryNoteListFreshness instances to Dagger without any dependencies, so a single
 * stateless factory object serves every caller.
 */
package app.pritanix.data.note;

import dagger.internal.Factory;

public final class InMemoryNoteListFreshness_Factory implements Factory<InMemoryNoteListFreshness> {
  @Override
  public InMemoryNoteListFreshness get() {
    return newInstance();
  }

  public static InMemoryNoteListFreshness_Factory create() {
    // The nested holder class is first loaded here, so the shared factory is created lazily and
    // exactly once.
    return InstanceHolder.INSTANCE;
  }

  public static InMemoryNoteListFreshness newInstance() {
    return new InMemoryNoteListFreshness();
  }

  private static final class InstanceHolder {
    static final InMemoryNoteListFreshness_Factory INSTANCE = new InMemoryNoteListFreshness_Factory();
  }
}
