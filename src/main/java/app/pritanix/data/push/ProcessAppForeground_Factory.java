/*
 * Supplies ProcessAppForeground objects, which take no dependencies. Each get builds a new one
 * through newInstance.
 */
package app.pritanix.data.push;

import dagger.internal.Factory;

public final class ProcessAppForeground_Factory implements Factory<ProcessAppForeground> {
  @Override
  public ProcessAppForeground get() {
    return newInstance();
  }

  public static ProcessAppForeground_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ProcessAppForeground newInstance() {
    return new ProcessAppForeground();
  }

  /**
   * The JVM loads this holder on first use, so create makes the single shared factory lazily, at
   * most once.
   */
  private static final class InstanceHolder {
    static final ProcessAppForeground_Factory INSTANCE = new ProcessAppForeground_Factory();
  }
}
