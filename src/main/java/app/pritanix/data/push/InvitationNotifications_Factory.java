/*
 * Supplies InvitationNotifications instances. get() reads one Context from the provider and passes
 * it to newInstance, which calls the constructor; newInstance can also be used directly by code
 * that already has a Context, and create() is the only route to a factory.
 */
package app.pritanix.data.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InvitationNotifications_Factory implements Factory<InvitationNotifications> {
  private final Provider<Context> contextProvider;

  private InvitationNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InvitationNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static InvitationNotifications_Factory create(Provider<Context> contextProvider) {
    return new InvitationNotifications_Factory(contextProvider);
  }

  public static InvitationNotifications newInstance(Context context) {
    return new InvitationNotifications(context);
  }
}
