/*
 * Supplies GroupNotifications instances. get() asks the Context provider for a Context and hands
 * it to newInstance, which calls the constructor; create() wraps a provider in a new factory
 * because the constructor is private.
 */
package app.pritanix.data.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupNotifications_Factory implements Factory<GroupNotifications> {
  private final Provider<Context> contextProvider;

  private GroupNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public GroupNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static GroupNotifications_Factory create(Provider<Context> contextProvider) {
    return new GroupNotifications_Factory(contextProvider);
  }

  public static GroupNotifications newInstance(Context context) {
    return new GroupNotifications(context);
  }
}
