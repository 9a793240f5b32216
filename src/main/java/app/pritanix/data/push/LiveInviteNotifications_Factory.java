/*
 * Supplies LiveInviteNotifications instances. get() obtains a Context from the stored provider and
 * forwards it to newInstance, which calls the constructor; because the constructor is private,
 * create() is the only way to build the factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveInviteNotifications_Factory implements Factory<LiveInviteNotifications> {
  private final Provider<Context> contextProvider;

  private LiveInviteNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LiveInviteNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static LiveInviteNotifications_Factory create(Provider<Context> contextProvider) {
    return new LiveInviteNotifications_Factory(contextProvider);
  }

  public static LiveInviteNotifications newInstance(Context context) {
    return new LiveInviteNotifications(context);
  }
}
