/*
 * Supplies LiveNotesStore instances to Dagger; the store has no dependencies, so one factory
 * object is shared.
 */
package app.pritanix.data.note;

import dagger.internal.Factory;

public final class LiveNotesStore_Factory implements Factory<LiveNotesStore> {
  @Override
  public LiveNotesStore get() {
    return newInstance();
  }

  public static LiveNotesStore_Factory create() {
    // Hands back the lazily created singleton factory. It does not create a store, which happens
    // in get.
    return InstanceHolder.INSTANCE;
  }

  public static LiveNotesStore newInstance() {
    return new LiveNotesStore();
  }

  private static final class InstanceHolder {
    static final LiveNotesStore_Factory INSTANCE = new LiveNotesStore_Factory();
  }
}
