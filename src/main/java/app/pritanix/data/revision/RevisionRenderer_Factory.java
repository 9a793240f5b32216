/*
 * Hands out RevisionRenderer objects, which take no dependencies; create returns one shared
 * factory held by a nested holder class.
 */
package app.pritanix.data.revision;

import dagger.internal.Factory;

public final class RevisionRenderer_Factory implements Factory<RevisionRenderer> {
  @Override
  public RevisionRenderer get() {
    return newInstance();
  }

  public static RevisionRenderer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RevisionRenderer newInstance() {
    return new RevisionRenderer();
  }

  /**
   * INSTANCE is built only when the holder class is first loaded, on the first create() call, with
   * no explicit locking.
   */
  private static final class InstanceHolder {
    static final RevisionRenderer_Factory INSTANCE = new RevisionRenderer_Factory();
  }
}
