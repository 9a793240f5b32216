/*
 * Supplies NoteNotifications instances. get() takes a Context from the provider and passes it to
 * newInstance, which calls the constructor; create() wraps a provider in a new factory because the
 * constructor is private.
 */
package app.pritanix.data.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NoteNotifications_Factory implements Factory<NoteNotifications> {
  private final Provider<Context> contextProvider;

  private NoteNotifications_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NoteNotifications get() {
    return newInstance(contextProvider.get());
  }

  public static NoteNotifications_Factory create(Provider<Context> contextProvider) {
    return new NoteNotifications_Factory(contextProvider);
  }

  public static NoteNotifications newInstance(Context context) {
    return new NoteNotifications(context);
  }
}
