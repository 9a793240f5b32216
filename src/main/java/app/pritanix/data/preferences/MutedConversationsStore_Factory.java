/*
 * Supplies MutedConversationsStore instances to Dagger by taking a Context from the injected
 * provider and passing it to the MutedConversationsStore constructor.
 */
package app.pritanix.data.preferences;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MutedConversationsStore_Factory implements Factory<MutedConversationsStore> {
  private final Provider<Context> contextProvider;

  private MutedConversationsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MutedConversationsStore get() {
    // The Context is resolved on every call, so each new store gets the provider's current value.
    return newInstance(contextProvider.get());
  }

  public static MutedConversationsStore_Factory create(Provider<Context> contextProvider) {
    return new MutedConversationsStore_Factory(contextProvider);
  }

  public static MutedConversationsStore newInstance(Context context) {
    return new MutedConversationsStore(context);
  }
}
