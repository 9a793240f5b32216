/*
 * Supplies PartnerNotifications objects for injection. Each get takes a Context from the held
 * provider and passes it to newInstance, which calls the constructor. The constructor is private,
 * so create is the only way to get a factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PartnerNotifications_Factory implements Factory<PartnerNotifications> {
  private final Provider<Context> contextProvider;

  private PartnerNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PartnerNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static PartnerNotifications_Factory create(Provider<Context> contextProvider) {
    return new PartnerNotifications_Factory(contextProvider);
  }

  public static PartnerNotifications newInstance(Context context) {
    return new PartnerNotifications(context);
  }
}
