/*
 * Creates GroupAccessRevokedWorker instances by combining the Context and WorkerParameters given
 * at call time with a ConversationRepository taken from the stored provider. Because get() needs
 * those two caller-supplied arguments, this class does not implement the no-argument Factory
 * interface that the other factories here use.
 */
package app.pritanix.data.push;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.pritanix.domain.conversation.ConversationRepository;

import dagger.internal.Provider;

public final class GroupAccessRevokedWorker_Factory {
  private final Provider<ConversationRepository> conversationsProvider;

  private GroupAccessRevokedWorker_Factory(
      Provider<ConversationRepository> conversationsProvider) {
    this.conversationsProvider = conversationsProvider;
  }

  /**
   * Reads the provider on every call, so each worker gets whatever repository the provider returns
   * at that moment.
   */
  public GroupAccessRevokedWorker get(Context context, WorkerParameters parameters) {
    return newInstance(context, parameters, conversationsProvider.get());
  }

  public static GroupAccessRevokedWorker_Factory create(
      Provider<ConversationRepository> conversationsProvider) {
    return new GroupAccessRevokedWorker_Factory(conversationsProvider);
  }

  public static GroupAccessRevokedWorker newInstance(Context context, WorkerParameters parameters,
      ConversationRepository conversations) {
    return new GroupAccessRevokedWorker(context, parameters, conversations);
  }
}
