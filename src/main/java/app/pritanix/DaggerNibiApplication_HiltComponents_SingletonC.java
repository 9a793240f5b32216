/*
 * Builds the app's dependency graph for Hilt and hands finished objects to the Android classes
 * that ask for them. One application-wide component, SingletonCImpl, owns cached providers for
 * networking, the database, repositories, WorkManager schedulers, in-memory buses and notification
 * helpers. Child components for retained activities, activities, fragments, views, ViewModels and
 * services keep references to their parents, so they reach the same singleton providers.
 * Construction starts with builder().applicationContextModule(...).build(); the singleton
 * constructor then assigns every provider field and closes three dependency cycles before any app
 * object exists. Objects are created on first get(): a nested SwitchingProvider turns an integer
 * id into one constructor call, and DoubleCheck wrappers cache the result so later callers share
 * it.
 */
package app.pritanix;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.pritanix.MainActivity;
import app.pritanix.MainActivity_MembersInjector;
import app.pritanix.MainViewModel;
import app.pritanix.MainViewModel_HiltModules;
import app.pritanix.MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.NibiApplication;
import app.pritanix.NibiApplication_HiltComponents;
import app.pritanix.NibiApplication_MembersInjector;
import app.pritanix.core.di.DispatchersModule_ProvideIoDispatcherFactory;
import app.pritanix.core.environment.AppEnvironment;
import app.pritanix.data.di.DatabaseModule_ProvideAppPreferencesFactory;
import app.pritanix.data.di.DatabaseModule_ProvideConversationCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideCredentialStoreFactory;
import app.pritanix.data.di.DatabaseModule_ProvideDatabaseFactory;
import app.pritanix.data.di.DatabaseModule_ProvideDrawingDraftDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideGroupCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideInvitationCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideNoteCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvidePeerProfileCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvidePendingRevisionDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideProfileCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideRelationshipCacheDaoFactory;
import app.pritanix.data.di.DatabaseModule_ProvideSyncStateDaoFactory;
import app.pritanix.data.di.LiveInviteModule_ProvideLiveInviteInboxFactory;
import app.pritanix.data.di.NetworkModule_ProvideAccountProviderFactory;
import app.pritanix.data.di.NetworkModule_ProvideAuthTokenProviderFactory;
import app.pritanix.data.di.NetworkModule_ProvideControlPlaneApiFactory;
import app.pritanix.data.di.NetworkModule_ProvideFirebaseAuthFactory;
import app.pritanix.data.di.NetworkModule_ProvideFirebaseMessagingFactory;
import app.pritanix.data.di.NetworkModule_ProvideIdentityKeySourceFactory;
import app.pritanix.data.di.NetworkModule_ProvideJsonFactory;
import app.pritanix.data.di.NetworkModule_ProvideLegacyCredentialsFactory;
import app.pritanix.data.di.NetworkModule_ProvideMediaCacheDirectoryFactory;
import app.pritanix.data.di.NetworkModule_ProvideOkHttpClientFactory;
import app.pritanix.data.di.NetworkModule_ProvideRetrofitFactory;
import app.pritanix.data.di.NetworkModule_ProvideUnauthenticatedClientFactory;
import app.pritanix.data.di.NetworkModule_ProvideWorkManagerFactory;
import app.pritanix.data.drawing.LocalStickerStore;
import app.pritanix.data.identity.AccountProvider;
import app.pritanix.data.identity.AccountSessionStore;
import app.pritanix.data.identity.AuthTokenProvider;
import app.pritanix.data.identity.CredentialStore;
import app.pritanix.data.identity.DeviceKeyStore;
import app.pritanix.data.identity.FirebaseAccounts;
import app.pritanix.data.identity.IdentityKeySource;
import app.pritanix.data.identity.KeystorePeerSigner;
import app.pritanix.data.identity.LegacyCredentials;
import app.pritanix.data.identity.LocalDataWiper;
import app.pritanix.data.identity.SessionStore;
import app.pritanix.data.identity.StoredLegacyCredentials;
import app.pritanix.data.live.AndroidNetworkChanges;
import app.pritanix.data.live.InMemoryLiveInviteAnswerBus;
import app.pritanix.data.live.InMemorySignalNudgeBus;
import app.pritanix.data.live.LiveRoomSockets;
import app.pritanix.data.local.NibiDatabase;
import app.pritanix.data.local.dao.ConversationCacheDao;
import app.pritanix.data.local.dao.DrawingDraftDao;
import app.pritanix.data.local.dao.GroupCacheDao;
import app.pritanix.data.local.dao.InvitationCacheDao;
import app.pritanix.data.local.dao.NoteCacheDao;
import app.pritanix.data.local.dao.PeerProfileCacheDao;
import app.pritanix.data.local.dao.PendingRevisionDao;
import app.pritanix.data.local.dao.ProfileCacheDao;
import app.pritanix.data.local.dao.RelationshipCacheDao;
import app.pritanix.data.local.dao.SyncStateDao;
import app.pritanix.data.media.MediaCache;
import app.pritanix.data.media.MediaTransfer;
import app.pritanix.data.note.InMemoryNoteListFreshness;
import app.pritanix.data.note.LiveNotesImpl;
import app.pritanix.data.note.LiveNotesStore;
import app.pritanix.data.outbox.OutboxSender;
import app.pritanix.data.outbox.OutboxWorker;
import app.pritanix.data.outbox.OutboxWorker_AssistedFactory;
import app.pritanix.data.outbox.WorkManagerOutboxScheduler;
import app.pritanix.data.photo.LocalPhotoStore;
import app.pritanix.data.preferences.AppPreferences;
import app.pritanix.data.preferences.HomeLayoutStore;
import app.pritanix.data.preferences.MutedConversationsStore;
import app.pritanix.data.preferences.SavedColoursStore;
import app.pritanix.data.preferences.StylusPreferencesStore;
import app.pritanix.data.push.FirebasePushTokenReset;
import app.pritanix.data.push.GroupAccessRevokedWorker;
import app.pritanix.data.push.GroupAccessRevokedWorker_AssistedFactory;
import app.pritanix.data.push.GroupNotifications;
import app.pritanix.data.push.InMemoryNoteUpdateBus;
import app.pritanix.data.push.InMemorySocialUpdateBus;
import app.pritanix.data.push.InvitationNotifications;
import app.pritanix.data.push.LiveInviteCoordinator;
import app.pritanix.data.push.LiveInviteNotifications;
import app.pritanix.data.push.NibiMessagingService;
import app.pritanix.data.push.NibiMessagingService_MembersInjector;
import app.pritanix.data.push.NoteNotifications;
import app.pritanix.data.push.NotePushSyncWorker;
import app.pritanix.data.push.NotePushSyncWorker_AssistedFactory;
import app.pritanix.data.push.PartnerNotifications;
import app.pritanix.data.push.ProcessAppForeground;
import app.pritanix.data.push.ProfileRefreshWorker;
import app.pritanix.data.push.ProfileRefreshWorker_AssistedFactory;
import app.pritanix.data.push.PushTokenWorker;
import app.pritanix.data.push.PushTokenWorker_AssistedFactory;
import app.pritanix.data.push.WorkManagerGroupAccessRevokedScheduler;
import app.pritanix.data.push.WorkManagerNotePushSyncScheduler;
import app.pritanix.data.push.WorkManagerProfileRefreshScheduler;
import app.pritanix.data.push.WorkManagerPushTokenScheduler;
import app.pritanix.data.remote.ControlPlaneApi;
import app.pritanix.data.remote.FirebaseAuthInterceptor;
import app.pritanix.data.repository.AttentionRepositoryImpl;
import app.pritanix.data.repository.ConversationRepositoryImpl;
import app.pritanix.data.repository.DraftPreviewRepositoryImpl;
import app.pritanix.data.repository.DrawingDraftRepositoryImpl;
import app.pritanix.data.repository.FriendRepositoryImpl;
import app.pritanix.data.repository.GroupRepositoryImpl;
import app.pritanix.data.repository.HealthRepositoryImpl;
import app.pritanix.data.repository.IdentityRepositoryImpl;
import app.pritanix.data.repository.InvitationRepositoryImpl;
import app.pritanix.data.repository.LiveInviteRepositoryImpl;
import app.pritanix.data.repository.LiveSignalingRepositoryImpl;
import app.pritanix.data.repository.LocalConversationRemoval;
import app.pritanix.data.repository.LocalStorageRepositoryImpl;
import app.pritanix.data.repository.MediaRepositoryImpl;
import app.pritanix.data.repository.NewNotePosterImpl;
import app.pritanix.data.repository.NoteRepositoryImpl;
import app.pritanix.data.repository.OutboxRepositoryImpl;
import app.pritanix.data.repository.PartnerRepositoryImpl;
import app.pritanix.data.repository.PhotoRepositoryImpl;
import app.pritanix.data.repository.PushTokenRepositoryImpl;
import app.pritanix.data.repository.StickerRepositoryImpl;
import app.pritanix.data.repository.WidgetContentSourceImpl;
import app.pritanix.data.revision.RevisionRenderer;
import app.pritanix.data.update.ReleaseRepositoryImpl;
import app.pritanix.di.EnvironmentModule_ProvideAppEnvironmentFactory;
import app.pritanix.domain.live.LiveInviteInbox;
import app.pritanix.domain.stylus.SPenSignals;
import app.pritanix.feature.canvas.CanvasViewModel;
import app.pritanix.feature.canvas.CanvasViewModel_HiltModules;
import app.pritanix.feature.canvas.CanvasViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.canvas.CanvasViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.canvas.ColourPickerViewModel;
import app.pritanix.feature.canvas.ColourPickerViewModel_HiltModules;
import app.pritanix.feature.canvas.ColourPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.canvas.ColourPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.canvas.NoteHistoryViewModel;
import app.pritanix.feature.canvas.NoteHistoryViewModel_HiltModules;
import app.pritanix.feature.canvas.NoteHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.canvas.NoteHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.canvas.SPenAutoSendViewModel;
import app.pritanix.feature.canvas.SPenAutoSendViewModel_HiltModules;
import app.pritanix.feature.canvas.SPenAutoSendViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.canvas.SPenAutoSendViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.canvas.stylus.StylusViewModel;
import app.pritanix.feature.canvas.stylus.StylusViewModel_HiltModules;
import app.pritanix.feature.canvas.stylus.StylusViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.canvas.stylus.StylusViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.conversations.ConversationMenuViewModel;
import app.pritanix.feature.conversations.ConversationMenuViewModel_HiltModules;
import app.pritanix.feature.conversations.ConversationMenuViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.conversations.ConversationMenuViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.conversations.ConversationViewModel;
import app.pritanix.feature.conversations.ConversationViewModel_HiltModules;
import app.pritanix.feature.conversations.ConversationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.conversations.ConversationViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.conversations.GroupViewModel;
import app.pritanix.feature.conversations.GroupViewModel_HiltModules;
import app.pritanix.feature.conversations.GroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.conversations.GroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.conversations.HomeViewModel;
import app.pritanix.feature.conversations.HomeViewModel_HiltModules;
import app.pritanix.feature.conversations.HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.conversations.HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.conversations.NewGroupViewModel;
import app.pritanix.feature.conversations.NewGroupViewModel_HiltModules;
import app.pritanix.feature.conversations.NewGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.conversations.NewGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.invitations.InviteViewModel;
import app.pritanix.feature.invitations.InviteViewModel_HiltModules;
import app.pritanix.feature.invitations.InviteViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.invitations.InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.invitations.JoinPreviewViewModel;
import app.pritanix.feature.invitations.JoinPreviewViewModel_HiltModules;
import app.pritanix.feature.invitations.JoinPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.invitations.JoinPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.invitations.OnboardingViewModel;
import app.pritanix.feature.invitations.OnboardingViewModel_HiltModules;
import app.pritanix.feature.invitations.OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.invitations.OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.invitations.PartneredViewModel;
import app.pritanix.feature.invitations.PartneredViewModel_HiltModules;
import app.pritanix.feature.invitations.PartneredViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.invitations.PartneredViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.invitations.PreviewViewModel;
import app.pritanix.feature.invitations.PreviewViewModel_HiltModules;
import app.pritanix.feature.invitations.PreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.invitations.PreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.live.LiveCanvasSessionAdapter;
import app.pritanix.feature.live.LiveDiagnosticViewModel;
import app.pritanix.feature.live.LiveDiagnosticViewModel_HiltModules;
import app.pritanix.feature.live.LiveDiagnosticViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.live.LiveDiagnosticViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.live.LiveSessionController;
import app.pritanix.feature.widget.GlanceWidgetShownPicture;
import app.pritanix.feature.widget.WidgetConfigurationActivity;
import app.pritanix.feature.widget.WidgetConfigurationViewModel;
import app.pritanix.feature.widget.WidgetConfigurationViewModel_HiltModules;
import app.pritanix.feature.widget.WidgetConfigurationViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.widget.WidgetConfigurationViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.widget.WidgetEntryViewModel;
import app.pritanix.feature.widget.WidgetEntryViewModel_HiltModules;
import app.pritanix.feature.widget.WidgetEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.feature.widget.WidgetEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.feature.widget.WidgetRefreshWorker;
import app.pritanix.feature.widget.WidgetRefreshWorker_AssistedFactory;
import app.pritanix.feature.widget.WorkManagerWidgetRefreshScheduler;
import app.pritanix.live.LiveInviteJoinViewModel;
import app.pritanix.live.LiveInviteJoinViewModel_HiltModules;
import app.pritanix.live.LiveInviteJoinViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.live.LiveInviteJoinViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.settings.SettingsViewModel;
import app.pritanix.settings.SettingsViewModel_HiltModules;
import app.pritanix.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import app.pritanix.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import app.pritanix.spen.SPenLifecycle;
import app.pritanix.spen.SPenModule_LifecycleFactory;
import app.pritanix.spen.SPenModule_SignalsFactory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.SingleCheck;

import java.io.File;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Top-level holder for the graph. Its constructor is private and nothing in the class calls it, so
 * the class is never instantiated; callers use the static builder() method, and the nested classes
 * below carry all component state.
 */
public final class DaggerNibiApplication_HiltComponents_SingletonC {
  private DaggerNibiApplication_HiltComponents_SingletonC() {
  }

  /**
   * Returns a new, empty Builder on each call. No state is shared between builders, so two
   * builders produce two independent graphs, each with its own singleton instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one input the graph takes from outside. Inside SingletonCImpl, every binding that
   * needs an application Context gets it by passing this module to
   * ApplicationContextModule_ProvideContextFactory.provideContext.
   */
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(
        ApplicationContextModule applicationContextModule) {
      // checkNotNull throws NullPointerException straight away on a null module, so the error
      // points at this call rather than at build(). Calling the setter a second time replaces the
      // module stored by the first call.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public NibiApplication_HiltComponents.SingletonC build() {
      // checkBuilderRequirement throws IllegalStateException naming ApplicationContextModule if
      // the setter was never called. On success the SingletonCImpl constructor runs its initialize
      // methods, which create provider wrappers only; no repository, client or database exists
      // until something calls get().
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Builds the component for a View that sits inside a Fragment. It carries all four ancestor
   * components, so the built component can reach providers at the singleton, retained-activity,
   * activity and fragment levels.
   */
  private static final class ViewWithFragmentCBuilder implements NibiApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    /**
     * Only FragmentCImpl.viewWithFragmentComponentBuilder calls this constructor, passing itself
     * and its own parents. The three higher levels therefore always belong to the same activity
     * chain as the fragment.
     */
    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      // A null view is rejected here with NullPointerException. A builder whose view was never set
      // is rejected later by build().
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ViewWithFragmentC build() {
      // Missing view raises IllegalStateException. Each successful build() returns a new
      // component; this builder does not cache it, so how long the component lives is up to
      // whoever holds the reference.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Builds the component for a View that is attached straight to an activity. It differs from
   * ViewWithFragmentCBuilder only in having no fragment parent, so its component cannot reach
   * fragment-level bindings.
   */
  private static final class ViewCBuilder implements NibiApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    /**
     * Only ActivityCImpl.viewComponentBuilder creates this builder, passing itself as the activity
     * parent together with its own retained parent and singleton.
     */
    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      // A new ViewCImpl is returned on each call, sharing the same three parent components that
      // this builder received.
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * Builds one ViewModel component. Its parents are the singleton and the retained-activity
   * components only, not an activity, so a ViewModel built through it never holds a reference to
   * an activity-level component.
   */
  private static final class ViewModelCBuilder implements NibiApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    /**
     * ActivityCImpl creates a new instance of this builder each time a ViewModel factory or a
     * ViewModel component builder is requested.
     */
    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // Rejects a null SavedStateHandle at once. The handle is required, so build() below fails if
      // this setter was never called.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // Rejects a null lifecycle at once; build() also requires that this setter was called.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ViewModelC build() {
      // The two requirements are checked in this order. When both are missing, the exception names
      // SavedStateHandle first and the lifecycle check is never reached.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Passes both values into ViewModelCImpl, whose constructor assigns all 21 ViewModel
      // providers before the component is returned.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Builds the retained-activity component, which sits between the singleton and each activity.
   * SingletonCImpl.retainedComponentBuilder hands out a new instance of this builder on each call.
   */
  private static final class ActivityRetainedCBuilder implements NibiApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder is rejected here, and a holder that was never set is rejected in build().
      // The value is passed on to ActivityRetainedCImpl.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Builds the per-activity component. Its parents are the singleton and the retained-activity
   * component that created it through activityComponentBuilder().
   */
  private static final class ActivityCBuilder implements NibiApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // A null activity is rejected with NullPointerException before it can reach the component.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      // Returns a new ActivityCImpl that shares the retained parent. Several activity components
      // built from the same retained component therefore see the same ActivityRetainedLifecycle.
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Builds a fragment component under a given activity component. Only
   * ActivityCImpl.fragmentComponentBuilder creates it.
   */
  private static final class FragmentCBuilder implements NibiApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // A null fragment is rejected here; a fragment that was never set is rejected by build().
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Component for views inside fragments. It stores only references to its parents and adds no
   * injection methods or providers of its own.
   */
  private static final class ViewWithFragmentCImpl extends NibiApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Component for views attached straight to an activity. Like the fragment-view component, it
   * keeps only its parent references and adds no bindings.
   */
  private static final class ViewCImpl extends NibiApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Per-activity component. It injects MainActivity, supplies the Hilt ViewModel factory and the
   * key set the factory uses, and creates builders for its fragment, view and ViewModel children.
   */
  private static final class ActivityCImpl extends NibiApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Self-reference passed to child builders, so fragments and views created under this activity
     * name this exact component as their activity parent.
     */
    private final ActivityCImpl activityCImpl = this;

    ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      // Delegates to injectMainActivity2, which sets the activity's fields and returns the same
      // instance.
      injectMainActivity2(mainActivity);
    }

    @Override
    public void injectWidgetConfigurationActivity(
        WidgetConfigurationActivity widgetConfigurationActivity) {
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Builds a new InternalFactoryFactory on every call, pairing the key map with a new
      // ViewModelCBuilder. When the factory creates a Hilt ViewModel, it uses the builder to make
      // a ViewModelCImpl and takes the provider from that component's map.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Key map listing the 21 ViewModel classes this graph can build. Keys are class-name
      // strings, and LazyClassKeyMap matches Class lookups against those names, so the ViewModel
      // classes are not loaded just to build the map. Each entry here pairs with an entry of the
      // same name in ViewModelCImpl.getHiltViewModelMap, and the two maps are built separately. A
      // new ViewModel therefore needs an entry in both. builderWithExpectedSize(21) only sizes the
      // builder; it does not limit the count.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(21).put(CanvasViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CanvasViewModel_HiltModules.KeyModule.provide()).put(ColourPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ColourPickerViewModel_HiltModules.KeyModule.provide()).put(ConversationMenuViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ConversationMenuViewModel_HiltModules.KeyModule.provide()).put(ConversationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ConversationViewModel_HiltModules.KeyModule.provide()).put(GroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupViewModel_HiltModules.KeyModule.provide()).put(HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, HomeViewModel_HiltModules.KeyModule.provide()).put(InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InviteViewModel_HiltModules.KeyModule.provide()).put(JoinPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, JoinPreviewViewModel_HiltModules.KeyModule.provide()).put(LiveDiagnosticViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LiveDiagnosticViewModel_HiltModules.KeyModule.provide()).put(LiveInviteJoinViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, LiveInviteJoinViewModel_HiltModules.KeyModule.provide()).put(MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MainViewModel_HiltModules.KeyModule.provide()).put(NewGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NewGroupViewModel_HiltModules.KeyModule.provide()).put(NoteHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NoteHistoryViewModel_HiltModules.KeyModule.provide()).put(OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, OnboardingViewModel_HiltModules.KeyModule.provide()).put(PartneredViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PartneredViewModel_HiltModules.KeyModule.provide()).put(PreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, PreviewViewModel_HiltModules.KeyModule.provide()).put(SPenAutoSendViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SPenAutoSendViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(StylusViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StylusViewModel_HiltModules.KeyModule.provide()).put(WidgetConfigurationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WidgetConfigurationViewModel_HiltModules.KeyModule.provide()).put(WidgetEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, WidgetEntryViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Returns a new builder with the same two parents that getHiltInternalFactoryFactory uses.
      // ViewModels built either way share the singletons and this activity's retained component.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // The fragment builder receives this component as the activity parent, so fragments reach
      // the singleton through the same chain.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // The view builder gets the same three parents as the fragment builder, without a fragment
      // level.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    private MainActivity injectMainActivity2(MainActivity instance) {
      // Both providers are DoubleCheck-scoped singletons. MainActivity therefore holds the same
      // LiveSessionController and LiveInviteCoordinator that MainViewModel,
      // LiveInviteJoinViewModel and NibiMessagingService receive. If no one has asked for the
      // controller yet, this get() builds it together with its ten constructor dependencies.
      MainActivity_MembersInjector.injectLive(instance, singletonCImpl.liveSessionControllerProvider.get());
      // The coordinator is set after the controller. Building it on first use also builds the
      // live-invite inbox, notifications, repository, foreground tracker and answer bus.
      MainActivity_MembersInjector.injectLiveInvites(instance, singletonCImpl.liveInviteCoordinatorProvider.get());
      return instance;
    }
  }

  /**
   * Per-fragment component. It adds no providers; it forwards ViewModel creation to its activity
   * and creates components for views inside the fragment.
   */
  private static final class FragmentCImpl extends NibiApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments do not keep a factory of their own. Each call asks the activity component for a
      // fresh factory with the same key map, so a fragment's Hilt ViewModels come from the same
      // retained parent as the activity's.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes this fragment component, with the activity chain it was built under, to the view
      // builder.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * One ViewModel component, created per ViewModel request. It holds 21 providers, one per
   * ViewModel type. None is wrapped in DoubleCheck, so each get() constructs a new ViewModel,
   * while that ViewModel's dependencies come from the shared singleton providers.
   */
  private static final class ViewModelCImpl extends NibiApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    Provider<CanvasViewModel> canvasViewModelProvider;

    Provider<ColourPickerViewModel> colourPickerViewModelProvider;

    Provider<ConversationMenuViewModel> conversationMenuViewModelProvider;

    Provider<ConversationViewModel> conversationViewModelProvider;

    Provider<GroupViewModel> groupViewModelProvider;

    Provider<HomeViewModel> homeViewModelProvider;

    Provider<InviteViewModel> inviteViewModelProvider;

    Provider<JoinPreviewViewModel> joinPreviewViewModelProvider;

    Provider<LiveDiagnosticViewModel> liveDiagnosticViewModelProvider;

    Provider<LiveInviteJoinViewModel> liveInviteJoinViewModelProvider;

    Provider<MainViewModel> mainViewModelProvider;

    Provider<NewGroupViewModel> newGroupViewModelProvider;

    Provider<NoteHistoryViewModel> noteHistoryViewModelProvider;

    Provider<OnboardingViewModel> onboardingViewModelProvider;

    Provider<PartneredViewModel> partneredViewModelProvider;

    Provider<PreviewViewModel> previewViewModelProvider;

    Provider<SPenAutoSendViewModel> sPenAutoSendViewModelProvider;

    Provider<SettingsViewModel> settingsViewModelProvider;

    Provider<StylusViewModel> stylusViewModelProvider;

    Provider<WidgetConfigurationViewModel> widgetConfigurationViewModelProvider;

    Provider<WidgetEntryViewModel> widgetEntryViewModelProvider;

    ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      // initialize runs before the constructor returns, so by the time anyone can call
      // getHiltViewModelMap, none of the 21 provider fields is null.
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      // Each id selects one case in SwitchingProvider.get below; for example, id 5 yields
      // HomeViewModel and id 20 yields WidgetEntryViewModel. Ids must match their cases. The cast
      // in get() is unchecked, so a wrong id yields an object of the wrong type, and the
      // ClassCastException appears only where the caller uses the result.
      this.canvasViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.colourPickerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.conversationMenuViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.conversationViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.groupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.homeViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.inviteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.joinPreviewViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.liveDiagnosticViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.liveInviteJoinViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.mainViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.newGroupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.noteHistoryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.onboardingViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.partneredViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
      this.previewViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 15);
      this.sPenAutoSendViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 16);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 17);
      this.stylusViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 18);
      this.widgetConfigurationViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 19);
      this.widgetEntryViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 20);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Builds a new map on every call, keyed by the same class-name strings as
      // ActivityCImpl.getViewModelKeys. The raw Provider casts widen each typed provider to
      // Provider<ViewModel> so all 21 fit one map type. Looking up a class and calling get()
      // constructs that ViewModel through the switch below.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(21).put(CanvasViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) canvasViewModelProvider)).put(ColourPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) colourPickerViewModelProvider)).put(ConversationMenuViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) conversationMenuViewModelProvider)).put(ConversationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) conversationViewModelProvider)).put(GroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupViewModelProvider)).put(HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) homeViewModelProvider)).put(InviteViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) inviteViewModelProvider)).put(JoinPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) joinPreviewViewModelProvider)).put(LiveDiagnosticViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) liveDiagnosticViewModelProvider)).put(LiveInviteJoinViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) liveInviteJoinViewModelProvider)).put(MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) mainViewModelProvider)).put(NewGroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) newGroupViewModelProvider)).put(NoteHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) noteHistoryViewModelProvider)).put(OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) onboardingViewModelProvider)).put(PartneredViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) partneredViewModelProvider)).put(PreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) previewViewModelProvider)).put(SPenAutoSendViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) sPenAutoSendViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(StylusViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) stylusViewModelProvider)).put(WidgetConfigurationViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) widgetConfigurationViewModelProvider)).put(WidgetEntryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) widgetEntryViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No ViewModel here takes assisted arguments, so this map is empty and every ViewModel is
      // created through getHiltViewModelMap.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * A single provider class that stands in for all 21 ViewModel providers. It stores the
     * component references so that, at get() time, each case can read the singleton providers it
     * needs.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Dependencies are resolved when get() runs, not when the provider is built. The first
        // ViewModel of a screen can therefore trigger construction of large parts of the singleton
        // graph, and later ViewModels reuse what is already cached.
        switch (id) {
          case 0: // app.pritanix.feature.canvas.CanvasViewModel 
          // CanvasViewModel takes fourteen singletons, in the order its constructor declares.
          // Asking for liveCanvasSessionAdapter the first time builds LiveCanvasSessionAdapter,
          // which in turn builds LiveSessionController, so the first canvas opened can start the
          // whole live-session stack.
          return (T) new CanvasViewModel(singletonCImpl.drawingDraftRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.photoRepositoryImplProvider.get(), singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.outboxRepositoryImplProvider.get(), singletonCImpl.liveCanvasSessionAdapterProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get(), singletonCImpl.stickerRepositoryImplProvider.get(), singletonCImpl.inMemoryNoteUpdateBusProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.inMemorySocialUpdateBusProvider.get(), singletonCImpl.draftPreviewRepositoryImplProvider.get(), singletonCImpl.newNotePosterImplProvider.get(), singletonCImpl.liveNotesImplProvider.get());

          case 1: // app.pritanix.feature.canvas.ColourPickerViewModel 
          // Receives the one SavedColoursStore instance, which LocalDataWiper also holds.
          return (T) new ColourPickerViewModel(singletonCImpl.savedColoursStoreProvider.get());

          case 2: // app.pritanix.feature.conversations.ConversationMenuViewModel 
          // Shares MutedConversationsStore with NibiMessagingService, LocalConversationRemoval and
          // LocalDataWiper; all four hold the same scoped instance.
          return (T) new ConversationMenuViewModel(singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.partnerRepositoryImplProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.mutedConversationsStoreProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 3: // app.pritanix.feature.conversations.ConversationViewModel 
          // Gets the same InMemoryNoteUpdateBus instance as CanvasViewModel, OutboxSender and
          // NibiMessagingService, and the scoped InMemoryNoteListFreshness, which no other binding
          // here receives.
          return (T) new ConversationViewModel(singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.inMemoryNoteUpdateBusProvider.get(), singletonCImpl.inMemoryNoteListFreshnessProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.outboxRepositoryImplProvider.get(), singletonCImpl.drawingDraftRepositoryImplProvider.get(), singletonCImpl.draftPreviewRepositoryImplProvider.get(), singletonCImpl.photoRepositoryImplProvider.get(), singletonCImpl.newNotePosterImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get(), singletonCImpl.liveNotesImplProvider.get());

          case 4: // app.pritanix.feature.conversations.GroupViewModel 
          return (T) new GroupViewModel(singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.friendRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 5: // app.pritanix.feature.conversations.HomeViewModel 
          // Twelve dependencies, including HomeLayoutStore, which LocalDataWiper also holds, and
          // LocalStorageRepositoryImpl, which reads SyncStateDao.
          return (T) new HomeViewModel(singletonCImpl.healthRepositoryImplProvider.get(), singletonCImpl.localStorageRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.friendRepositoryImplProvider.get(), singletonCImpl.partnerRepositoryImplProvider.get(), singletonCImpl.attentionRepositoryImplProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.drawingDraftRepositoryImplProvider.get(), singletonCImpl.homeLayoutStoreProvider.get(), singletonCImpl.liveNotesImplProvider.get());

          case 6: // app.pritanix.feature.invitations.InviteViewModel 
          return (T) new InviteViewModel(singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.friendRepositoryImplProvider.get(), singletonCImpl.partnerRepositoryImplProvider.get(), singletonCImpl.attentionRepositoryImplProvider.get(), singletonCImpl.inMemorySocialUpdateBusProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 7: // app.pritanix.feature.invitations.JoinPreviewViewModel 
          return (T) new JoinPreviewViewModel(singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 8: // app.pritanix.feature.live.LiveDiagnosticViewModel 
          // Receives the same LiveSessionController as MainActivity, so diagnostics look at the
          // session the app is actually running.
          return (T) new LiveDiagnosticViewModel(singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.liveSessionControllerProvider.get());

          case 9: // app.pritanix.live.LiveInviteJoinViewModel 
          // Combines the shared coordinator and controller with LiveInviteRepositoryImpl; the
          // coordinator also holds that same repository instance.
          return (T) new LiveInviteJoinViewModel(singletonCImpl.liveInviteCoordinatorProvider.get(), singletonCImpl.liveSessionControllerProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.liveInviteRepositoryImplProvider.get());

          case 10: // app.pritanix.MainViewModel 
          // Takes WorkManagerPushTokenScheduler, the scoped instance FirebasePushTokenReset and
          // NibiMessagingService also receive, along with the live-session pair MainActivity is
          // injected with.
          return (T) new MainViewModel(singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.workManagerPushTokenSchedulerProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.liveInviteCoordinatorProvider.get(), singletonCImpl.liveSessionControllerProvider.get(), singletonCImpl.releaseRepositoryImplProvider.get());

          case 11: // app.pritanix.feature.conversations.NewGroupViewModel 
          return (T) new NewGroupViewModel(singletonCImpl.groupRepositoryImplProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.photoRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 12: // app.pritanix.feature.canvas.NoteHistoryViewModel 
          return (T) new NoteHistoryViewModel(singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 13: // app.pritanix.feature.invitations.OnboardingViewModel 
          // Gets AppEnvironment, the single instance that the Retrofit, OkHttpClient, interceptor,
          // live-socket and health bindings also use.
          return (T) new OnboardingViewModel(singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.pushTokenRepositoryImplProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get());

          case 14: // app.pritanix.feature.invitations.PartneredViewModel 
          return (T) new PartneredViewModel(singletonCImpl.conversationRepositoryImplProvider.get());

          case 15: // app.pritanix.feature.invitations.PreviewViewModel 
          return (T) new PreviewViewModel(singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get());

          case 16: // app.pritanix.feature.canvas.SPenAutoSendViewModel 
          // sPenSignals() is not cached: every SPenAutoSendViewModel gets a new result from
          // SPenModule_SignalsFactory.signals, built on the one shared SPenLifecycle.
          return (T) new SPenAutoSendViewModel(singletonCImpl.sPenSignals());

          case 17: // app.pritanix.settings.SettingsViewModel 
          // Receives OutboxRepositoryImpl, whose scheduler is the same WorkManagerOutboxScheduler
          // that IdentityRepositoryImpl and NibiApplication hold.
          return (T) new SettingsViewModel(singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.photoRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get(), singletonCImpl.outboxRepositoryImplProvider.get());

          case 18: // app.pritanix.feature.canvas.stylus.StylusViewModel 
          // Shares StylusPreferencesStore with SPenLifecycle, so both read and write the same
          // preferences object.
          return (T) new StylusViewModel(singletonCImpl.stylusPreferencesStoreProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get());

          case 19: // app.pritanix.feature.widget.WidgetConfigurationViewModel 
          // The Context passed is the application context from ApplicationContextModule, not an
          // activity, so the ViewModel can outlive configuration changes without holding an
          // activity.
          return (T) new WidgetConfigurationViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.widgetContentSourceImplProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.identityRepositoryImplProvider.get());

          case 20: // app.pritanix.feature.widget.WidgetEntryViewModel 
          // glanceWidgetShownPicture() creates a new GlanceWidgetShownPicture each time, so two
          // WidgetEntryViewModel instances do not share one.
          return (T) new WidgetEntryViewModel(singletonCImpl.widgetContentSourceImplProvider.get(), singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.glanceWidgetShownPicture());

          // Reached only if initialize assigned an id from outside 0 to 20; the AssertionError
          // carries the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Retained-activity component. It holds one cached ActivityRetainedLifecycle and creates the
   * activity components that sit under it.
   */
  private static final class ActivityRetainedCImpl extends NibiApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes getActivityRetainedLifecycle return the same object on every call for
      // this component. Another retained component builds its own lifecycle through its own
      // provider.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Each call returns a new ActivityCBuilder. Every activity built through it shares this
      // retained component, and so shares the lifecycle above and its ViewModel parent.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Only id 0 exists here. Any other id throws AssertionError, and initialize assigns
        // nothing but 0.
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builds the component for an Android Service. SingletonCImpl.serviceComponentBuilder returns a
   * new one on each call.
   */
  private static final class ServiceCBuilder implements NibiApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      // A null service is rejected here; build() rejects a builder whose service was never set.
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public NibiApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Service-level component. It stores only its singleton parent and exists to inject
   * NibiMessagingService.
   */
  private static final class ServiceCImpl extends NibiApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectNibiMessagingService(NibiMessagingService nibiMessagingService) {
      // Delegates to injectNibiMessagingService2 so the service's fields are set in one place.
      injectNibiMessagingService2(nibiMessagingService);
    }

    /**
     * Sets 21 fields on the service, all from DoubleCheck-scoped singleton providers, in the order
     * listed. Injecting the service therefore creates each of those objects if it does not exist
     * yet. If one constructor throws, the fields after it stay unset and the exception reaches the
     * caller of injectNibiMessagingService.
     */
    private NibiMessagingService injectNibiMessagingService2(NibiMessagingService instance) {
      NibiMessagingService_MembersInjector.injectPushTokenScheduler(instance, singletonCImpl.workManagerPushTokenSchedulerProvider.get());
      // SessionStore is the instance FirebaseAuthInterceptor, IdentityRepositoryImpl and
      // PushTokenRepositoryImpl hold, so session changes made through the service are visible to
      // those three.
      NibiMessagingService_MembersInjector.injectSession(instance, singletonCImpl.sessionStoreProvider.get());
      NibiMessagingService_MembersInjector.injectNoteNotifications(instance, singletonCImpl.noteNotificationsProvider.get());
      NibiMessagingService_MembersInjector.injectWidgetRefresh(instance, singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get());
      NibiMessagingService_MembersInjector.injectNudges(instance, singletonCImpl.inMemorySignalNudgeBusProvider.get());
      NibiMessagingService_MembersInjector.injectNotes(instance, singletonCImpl.noteRepositoryImplProvider.get());
      // Same LiveInviteCoordinator as MainActivity and MainViewModel, so invites the service
      // handles reach the coordinator the UI is using.
      NibiMessagingService_MembersInjector.injectLiveInvites(instance, singletonCImpl.liveInviteCoordinatorProvider.get());
      NibiMessagingService_MembersInjector.injectPushSync(instance, singletonCImpl.workManagerNotePushSyncSchedulerProvider.get());
      NibiMessagingService_MembersInjector.injectNoteUpdates(instance, singletonCImpl.inMemoryNoteUpdateBusProvider.get());
      NibiMessagingService_MembersInjector.injectInvitationNotifications(instance, singletonCImpl.invitationNotificationsProvider.get());
      NibiMessagingService_MembersInjector.injectGroupNotifications(instance, singletonCImpl.groupNotificationsProvider.get());
      NibiMessagingService_MembersInjector.injectMutedConversations(instance, singletonCImpl.mutedConversationsStoreProvider.get());
      NibiMessagingService_MembersInjector.injectPartnerNotifications(instance, singletonCImpl.partnerNotificationsProvider.get());
      NibiMessagingService_MembersInjector.injectInvitations(instance, singletonCImpl.invitationRepositoryImplProvider.get());
      NibiMessagingService_MembersInjector.injectAttention(instance, singletonCImpl.attentionRepositoryImplProvider.get());
      NibiMessagingService_MembersInjector.injectSocialUpdates(instance, singletonCImpl.inMemorySocialUpdateBusProvider.get());
      // LiveNotesImpl shares its LiveNotesStore with NoteRepositoryImpl and
      // ConversationRepositoryImpl, so all three see the same store instance.
      NibiMessagingService_MembersInjector.injectLiveNotes(instance, singletonCImpl.liveNotesImplProvider.get());
      NibiMessagingService_MembersInjector.injectConversations(instance, singletonCImpl.conversationRepositoryImplProvider.get());
      NibiMessagingService_MembersInjector.injectGroupAccessRevoked(instance, singletonCImpl.workManagerGroupAccessRevokedSchedulerProvider.get());
      NibiMessagingService_MembersInjector.injectProfileRefresh(instance, singletonCImpl.workManagerProfileRefreshSchedulerProvider.get());
      // LocalConversationRemoval is read through its DelegateFactory. The delegate was set in the
      // constructor, so get() succeeds here.
      NibiMessagingService_MembersInjector.injectConversationRemoval(instance, singletonCImpl.localConversationRemovalProvider.get());
      return instance;
    }
  }

  /**
   * Application-wide component. It owns every singleton provider field, builds objects through its
   * own SwitchingProvider, and creates the retained-activity and service components.
   */
  private static final class SingletonCImpl extends NibiApplication_HiltComponents.SingletonC {
    /**
     * Kept so that any switch case can pass it to provideContext whenever a binding needs the
     * application Context.
     */
    private final ApplicationContextModule applicationContextModule;

    private final SingletonCImpl singletonCImpl = this;

    /**
     * Provider fields are assigned once in initialize and initialize2 or initialize3. Most are
     * DoubleCheck wrappers that build on first get() and cache; six are SingleCheck wrappers for
     * worker factories; three start as DelegateFactory placeholders.
     */
    Provider<FirebaseAuth> provideFirebaseAuthProvider;

    Provider<FirebaseAccounts> firebaseAccountsProvider;

    Provider<AuthTokenProvider> provideAuthTokenProvider;

    Provider<SessionStore> sessionStoreProvider;

    Provider<AppEnvironment> provideAppEnvironmentProvider;

    Provider<FirebaseAuthInterceptor> firebaseAuthInterceptorProvider;

    /**
     * OkHttpClient from id 4, built with FirebaseAuthInterceptor and AppEnvironment. Retrofit and
     * LiveRoomSockets use this client.
     */
    Provider<OkHttpClient> provideOkHttpClientProvider;

    Provider<Json> provideJsonProvider;

    Provider<Retrofit> provideRetrofitProvider;

    Provider<ControlPlaneApi> provideControlPlaneApiProvider;

    Provider<NibiDatabase> provideDatabaseProvider;

    Provider<RevisionRenderer> revisionRendererProvider;

    Provider<File> provideMediaCacheDirectoryProvider;

    Provider<MediaCache> mediaCacheProvider;

    Provider<LocalStickerStore> localStickerStoreProvider;

    Provider<WorkManager> provideWorkManagerProvider;

    Provider<WorkManagerWidgetRefreshScheduler> workManagerWidgetRefreshSchedulerProvider;

    Provider<WidgetContentSourceImpl> widgetContentSourceImplProvider;

    /**
     * A second OkHttpClient binding, id 25, from provideUnauthenticatedClient with no arguments.
     * Only MediaTransfer uses it, so requests made through MediaTransfer do not pass through
     * FirebaseAuthInterceptor.
     */
    Provider<OkHttpClient> provideUnauthenticatedClientProvider;

    Provider<MediaTransfer> mediaTransferProvider;

    Provider<CoroutineDispatcher> provideIoDispatcherProvider;

    Provider<MediaRepositoryImpl> mediaRepositoryImplProvider;

    Provider<LocalConversationRemoval> localConversationRemovalProvider;

    Provider<DraftPreviewRepositoryImpl> draftPreviewRepositoryImplProvider;

    Provider<ConversationRepositoryImpl> conversationRepositoryImplProvider;

    Provider<NoteRepositoryImpl> noteRepositoryImplProvider;

    Provider<LiveNotesStore> liveNotesStoreProvider;

    Provider<InvitationRepositoryImpl> invitationRepositoryImplProvider;

    Provider<StickerRepositoryImpl> stickerRepositoryImplProvider;

    Provider<DeviceKeyStore> deviceKeyStoreProvider;

    Provider<IdentityKeySource> provideIdentityKeySourceProvider;

    Provider<CredentialStore> provideCredentialStoreProvider;

    Provider<AccountSessionStore> accountSessionStoreProvider;

    Provider<StoredLegacyCredentials> storedLegacyCredentialsProvider;

    Provider<LegacyCredentials> provideLegacyCredentialsProvider;

    Provider<AppPreferences> provideAppPreferencesProvider;

    Provider<SavedColoursStore> savedColoursStoreProvider;

    Provider<HomeLayoutStore> homeLayoutStoreProvider;

    Provider<MutedConversationsStore> mutedConversationsStoreProvider;

    Provider<LocalDataWiper> localDataWiperProvider;

    Provider<AccountProvider> provideAccountProvider;

    Provider<PushTokenRepositoryImpl> pushTokenRepositoryImplProvider;

    Provider<FirebaseMessaging> provideFirebaseMessagingProvider;

    Provider<FirebasePushTokenReset> firebasePushTokenResetProvider;

    Provider<WorkManagerPushTokenScheduler> workManagerPushTokenSchedulerProvider;

    Provider<WorkManagerOutboxScheduler> workManagerOutboxSchedulerProvider;

    Provider<IdentityRepositoryImpl> identityRepositoryImplProvider;

    Provider<GroupAccessRevokedWorker_AssistedFactory> groupAccessRevokedWorker_AssistedFactoryProvider;

    Provider<NotePushSyncWorker_AssistedFactory> notePushSyncWorker_AssistedFactoryProvider;

    Provider<InMemoryNoteUpdateBus> inMemoryNoteUpdateBusProvider;

    Provider<OutboxSender> outboxSenderProvider;

    Provider<OutboxWorker_AssistedFactory> outboxWorker_AssistedFactoryProvider;

    Provider<ProfileRefreshWorker_AssistedFactory> profileRefreshWorker_AssistedFactoryProvider;

    Provider<PushTokenWorker_AssistedFactory> pushTokenWorker_AssistedFactoryProvider;

    Provider<WidgetRefreshWorker_AssistedFactory> widgetRefreshWorker_AssistedFactoryProvider;

    Provider<WorkManagerProfileRefreshScheduler> workManagerProfileRefreshSchedulerProvider;

    Provider<StylusPreferencesStore> stylusPreferencesStoreProvider;

    Provider<SPenLifecycle> lifecycleProvider;

    Provider<LiveSessionController> liveSessionControllerProvider;

    Provider<ProcessAppForeground> processAppForegroundProvider;

    Provider<LiveRoomSockets> liveRoomSocketsProvider;

    Provider<LiveSignalingRepositoryImpl> liveSignalingRepositoryImplProvider;

    Provider<KeystorePeerSigner> keystorePeerSignerProvider;

    Provider<InMemorySignalNudgeBus> inMemorySignalNudgeBusProvider;

    Provider<AndroidNetworkChanges> androidNetworkChangesProvider;

    Provider<LiveInviteRepositoryImpl> liveInviteRepositoryImplProvider;

    Provider<InMemoryLiveInviteAnswerBus> inMemoryLiveInviteAnswerBusProvider;

    Provider<LiveInviteInbox> provideLiveInviteInboxProvider;

    Provider<LiveInviteNotifications> liveInviteNotificationsProvider;

    Provider<LiveInviteCoordinator> liveInviteCoordinatorProvider;

    Provider<DrawingDraftRepositoryImpl> drawingDraftRepositoryImplProvider;

    Provider<LocalPhotoStore> localPhotoStoreProvider;

    Provider<PhotoRepositoryImpl> photoRepositoryImplProvider;

    Provider<OutboxRepositoryImpl> outboxRepositoryImplProvider;

    Provider<LiveCanvasSessionAdapter> liveCanvasSessionAdapterProvider;

    Provider<InMemorySocialUpdateBus> inMemorySocialUpdateBusProvider;

    Provider<NewNotePosterImpl> newNotePosterImplProvider;

    Provider<LiveNotesImpl> liveNotesImplProvider;

    Provider<PartnerRepositoryImpl> partnerRepositoryImplProvider;

    Provider<GroupRepositoryImpl> groupRepositoryImplProvider;

    Provider<InMemoryNoteListFreshness> inMemoryNoteListFreshnessProvider;

    Provider<FriendRepositoryImpl> friendRepositoryImplProvider;

    Provider<HealthRepositoryImpl> healthRepositoryImplProvider;

    Provider<LocalStorageRepositoryImpl> localStorageRepositoryImplProvider;

    Provider<AttentionRepositoryImpl> attentionRepositoryImplProvider;

    Provider<ReleaseRepositoryImpl> releaseRepositoryImplProvider;

    Provider<NoteNotifications> noteNotificationsProvider;

    Provider<WorkManagerNotePushSyncScheduler> workManagerNotePushSyncSchedulerProvider;

    Provider<InvitationNotifications> invitationNotificationsProvider;

    Provider<GroupNotifications> groupNotificationsProvider;

    Provider<PartnerNotifications> partnerNotificationsProvider;

    Provider<WorkManagerGroupAccessRevokedScheduler> workManagerGroupAccessRevokedSchedulerProvider;

    /**
     * The four initialize methods run in order within the constructor. After the constructor
     * returns, all three DelegateFactory placeholders have delegates, so any provider may be
     * called safely from then on.
     */
    SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);
      initialize3(applicationContextModuleParam);
      initialize4(applicationContextModuleParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // Ids do not follow field order; FirebaseAuth is id 8 but is assigned first. Assignment
      // order does not decide when objects are built, because each DoubleCheck constructs only on
      // its first get().
      this.provideFirebaseAuthProvider = DoubleCheck.provider(new SwitchingProvider<FirebaseAuth>(singletonCImpl, 8));
      this.firebaseAccountsProvider = DoubleCheck.provider(new SwitchingProvider<FirebaseAccounts>(singletonCImpl, 7));
      this.provideAuthTokenProvider = DoubleCheck.provider(new SwitchingProvider<AuthTokenProvider>(singletonCImpl, 6));
      this.sessionStoreProvider = DoubleCheck.provider(new SwitchingProvider<SessionStore>(singletonCImpl, 9));
      this.provideAppEnvironmentProvider = DoubleCheck.provider(new SwitchingProvider<AppEnvironment>(singletonCImpl, 10));
      this.firebaseAuthInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<FirebaseAuthInterceptor>(singletonCImpl, 5));
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 4));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 11));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 3));
      this.provideControlPlaneApiProvider = DoubleCheck.provider(new SwitchingProvider<ControlPlaneApi>(singletonCImpl, 2));
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<NibiDatabase>(singletonCImpl, 12));
      this.revisionRendererProvider = DoubleCheck.provider(new SwitchingProvider<RevisionRenderer>(singletonCImpl, 15));
      this.provideMediaCacheDirectoryProvider = DoubleCheck.provider(new SwitchingProvider<File>(singletonCImpl, 17));
      this.mediaCacheProvider = DoubleCheck.provider(new SwitchingProvider<MediaCache>(singletonCImpl, 16));
      this.localStickerStoreProvider = DoubleCheck.provider(new SwitchingProvider<LocalStickerStore>(singletonCImpl, 18));
      this.provideWorkManagerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManager>(singletonCImpl, 20));
      // Placeholder because ConversationRepositoryImpl sits on a cycle. ConversationRepositoryImpl
      // needs LocalConversationRemoval, which needs DraftPreviewRepositoryImpl and the widget
      // refresh scheduler, which needs ConversationRepositoryImpl again. Case 19 wraps this field
      // in DoubleCheck.lazy, so the field must already hold the object that will later forward to
      // the real provider. Calling get() on it before setDelegate throws IllegalStateException.
      this.conversationRepositoryImplProvider = new DelegateFactory<>();
      this.provideUnauthenticatedClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 25));
      this.mediaTransferProvider = DoubleCheck.provider(new SwitchingProvider<MediaTransfer>(singletonCImpl, 24));
      this.provideIoDispatcherProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineDispatcher>(singletonCImpl, 26));
      this.mediaRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<MediaRepositoryImpl>(singletonCImpl, 23));
      this.stickerRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<StickerRepositoryImpl>(singletonCImpl, 27));
      this.liveNotesStoreProvider = DoubleCheck.provider(new SwitchingProvider<LiveNotesStore>(singletonCImpl, 28));
      this.noteRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<NoteRepositoryImpl>(singletonCImpl, 22));
      // LocalConversationRemoval also goes through a placeholder; it is read by the conversation,
      // invitation and group repositories and by NibiMessagingService. Its delegate is set in
      // initialize2 before the conversation repository's delegate.
      this.localConversationRemovalProvider = new DelegateFactory<>();
      this.invitationRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<InvitationRepositoryImpl>(singletonCImpl, 29));
      this.deviceKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider<DeviceKeyStore>(singletonCImpl, 32));
      this.provideIdentityKeySourceProvider = DoubleCheck.provider(new SwitchingProvider<IdentityKeySource>(singletonCImpl, 31));
    }

    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      this.provideCredentialStoreProvider = DoubleCheck.provider(new SwitchingProvider<CredentialStore>(singletonCImpl, 35));
      this.accountSessionStoreProvider = DoubleCheck.provider(new SwitchingProvider<AccountSessionStore>(singletonCImpl, 36));
      this.storedLegacyCredentialsProvider = DoubleCheck.provider(new SwitchingProvider<StoredLegacyCredentials>(singletonCImpl, 34));
      this.provideLegacyCredentialsProvider = DoubleCheck.provider(new SwitchingProvider<LegacyCredentials>(singletonCImpl, 33));
      this.provideAppPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<AppPreferences>(singletonCImpl, 38));
      this.savedColoursStoreProvider = DoubleCheck.provider(new SwitchingProvider<SavedColoursStore>(singletonCImpl, 39));
      this.homeLayoutStoreProvider = DoubleCheck.provider(new SwitchingProvider<HomeLayoutStore>(singletonCImpl, 40));
      this.mutedConversationsStoreProvider = DoubleCheck.provider(new SwitchingProvider<MutedConversationsStore>(singletonCImpl, 41));
      // Placeholder for the widget refresh scheduler, which ConversationViewModel, LocalDataWiper,
      // OutboxSender, DraftPreviewRepositoryImpl and others receive. Its delegate is set once the
      // providers that case 19 reads lazily exist.
      this.workManagerWidgetRefreshSchedulerProvider = new DelegateFactory<>();
      this.localDataWiperProvider = DoubleCheck.provider(new SwitchingProvider<LocalDataWiper>(singletonCImpl, 37));
      this.provideAccountProvider = DoubleCheck.provider(new SwitchingProvider<AccountProvider>(singletonCImpl, 42));
      this.workManagerPushTokenSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerPushTokenScheduler>(singletonCImpl, 44));
      this.provideFirebaseMessagingProvider = DoubleCheck.provider(new SwitchingProvider<FirebaseMessaging>(singletonCImpl, 45));
      this.firebasePushTokenResetProvider = DoubleCheck.provider(new SwitchingProvider<FirebasePushTokenReset>(singletonCImpl, 43));
      this.workManagerOutboxSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerOutboxScheduler>(singletonCImpl, 46));
      // IdentityRepositoryImpl is assigned only after all twelve of its dependency providers,
      // though each SwitchingProvider reads its fields when get() runs, not here.
      this.identityRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<IdentityRepositoryImpl>(singletonCImpl, 30));
      this.widgetContentSourceImplProvider = DoubleCheck.provider(new SwitchingProvider<WidgetContentSourceImpl>(singletonCImpl, 21));
      // setDelegate may be called only once per placeholder; a second call throws
      // IllegalStateException. The inner DoubleCheck still caches, so every holder of the
      // placeholder ends up with the same scheduler.
      DelegateFactory.setDelegate(workManagerWidgetRefreshSchedulerProvider, DoubleCheck.provider(new SwitchingProvider<WorkManagerWidgetRefreshScheduler>(singletonCImpl, 19)));
      this.draftPreviewRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DraftPreviewRepositoryImpl>(singletonCImpl, 14));
      DelegateFactory.setDelegate(localConversationRemovalProvider, DoubleCheck.provider(new SwitchingProvider<LocalConversationRemoval>(singletonCImpl, 13)));
      // The last placeholder to be closed. From here on, conversationRepositoryImplProvider.get()
      // goes through the DelegateFactory to a DoubleCheck around id 1.
      DelegateFactory.setDelegate(conversationRepositoryImplProvider, DoubleCheck.provider(new SwitchingProvider<ConversationRepositoryImpl>(singletonCImpl, 1)));
      // The six worker factories use SingleCheck, not DoubleCheck. It caches the first result but
      // does not lock, so two threads asking at once may each get a factory. Each anonymous
      // factory captures only singletonCImpl, so any copy creates the same workers.
      this.groupAccessRevokedWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<GroupAccessRevokedWorker_AssistedFactory>(singletonCImpl, 0));
      this.notePushSyncWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<NotePushSyncWorker_AssistedFactory>(singletonCImpl, 47));
      this.inMemoryNoteUpdateBusProvider = DoubleCheck.provider(new SwitchingProvider<InMemoryNoteUpdateBus>(singletonCImpl, 50));
      this.outboxSenderProvider = DoubleCheck.provider(new SwitchingProvider<OutboxSender>(singletonCImpl, 49));
      this.outboxWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<OutboxWorker_AssistedFactory>(singletonCImpl, 48));
      this.profileRefreshWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<ProfileRefreshWorker_AssistedFactory>(singletonCImpl, 51));
      this.pushTokenRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<PushTokenRepositoryImpl>(singletonCImpl, 53));
      this.pushTokenWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<PushTokenWorker_AssistedFactory>(singletonCImpl, 52));
      this.widgetRefreshWorker_AssistedFactoryProvider = SingleCheck.provider(new SwitchingProvider<WidgetRefreshWorker_AssistedFactory>(singletonCImpl, 54));
      this.workManagerProfileRefreshSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerProfileRefreshScheduler>(singletonCImpl, 55));
      this.stylusPreferencesStoreProvider = DoubleCheck.provider(new SwitchingProvider<StylusPreferencesStore>(singletonCImpl, 57));
      this.lifecycleProvider = DoubleCheck.provider(new SwitchingProvider<SPenLifecycle>(singletonCImpl, 56));
      this.liveRoomSocketsProvider = DoubleCheck.provider(new SwitchingProvider<LiveRoomSockets>(singletonCImpl, 60));
      this.liveSignalingRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<LiveSignalingRepositoryImpl>(singletonCImpl, 59));
      this.keystorePeerSignerProvider = DoubleCheck.provider(new SwitchingProvider<KeystorePeerSigner>(singletonCImpl, 61));
      this.inMemorySignalNudgeBusProvider = DoubleCheck.provider(new SwitchingProvider<InMemorySignalNudgeBus>(singletonCImpl, 62));
      this.androidNetworkChangesProvider = DoubleCheck.provider(new SwitchingProvider<AndroidNetworkChanges>(singletonCImpl, 63));
      this.liveInviteRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<LiveInviteRepositoryImpl>(singletonCImpl, 64));
      this.inMemoryLiveInviteAnswerBusProvider = DoubleCheck.provider(new SwitchingProvider<InMemoryLiveInviteAnswerBus>(singletonCImpl, 65));
      this.processAppForegroundProvider = DoubleCheck.provider(new SwitchingProvider<ProcessAppForeground>(singletonCImpl, 66));
      // The controller follows the nine providers it reads, all assigned above. Because it is
      // scoped, MainActivity, several ViewModels and LiveCanvasSessionAdapter share one instance.
      this.liveSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider<LiveSessionController>(singletonCImpl, 58));
      this.provideLiveInviteInboxProvider = DoubleCheck.provider(new SwitchingProvider<LiveInviteInbox>(singletonCImpl, 68));
      this.liveInviteNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<LiveInviteNotifications>(singletonCImpl, 69));
      // The coordinator comes after the inbox and notifications it reads; like the controller, one
      // instance serves the UI and the messaging service.
      this.liveInviteCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<LiveInviteCoordinator>(singletonCImpl, 67));
      this.drawingDraftRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DrawingDraftRepositoryImpl>(singletonCImpl, 70));
      this.localPhotoStoreProvider = DoubleCheck.provider(new SwitchingProvider<LocalPhotoStore>(singletonCImpl, 72));
    }

    @SuppressWarnings("unchecked")
    private void initialize3(final ApplicationContextModule applicationContextModuleParam) {
      this.photoRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<PhotoRepositoryImpl>(singletonCImpl, 71));
      this.outboxRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<OutboxRepositoryImpl>(singletonCImpl, 73));
      this.liveCanvasSessionAdapterProvider = DoubleCheck.provider(new SwitchingProvider<LiveCanvasSessionAdapter>(singletonCImpl, 74));
      this.inMemorySocialUpdateBusProvider = DoubleCheck.provider(new SwitchingProvider<InMemorySocialUpdateBus>(singletonCImpl, 75));
      this.newNotePosterImplProvider = DoubleCheck.provider(new SwitchingProvider<NewNotePosterImpl>(singletonCImpl, 76));
      this.liveNotesImplProvider = DoubleCheck.provider(new SwitchingProvider<LiveNotesImpl>(singletonCImpl, 77));
      this.partnerRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<PartnerRepositoryImpl>(singletonCImpl, 78));
      this.groupRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepositoryImpl>(singletonCImpl, 79));
      this.inMemoryNoteListFreshnessProvider = DoubleCheck.provider(new SwitchingProvider<InMemoryNoteListFreshness>(singletonCImpl, 80));
      this.friendRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<FriendRepositoryImpl>(singletonCImpl, 81));
      this.healthRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<HealthRepositoryImpl>(singletonCImpl, 82));
      this.localStorageRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<LocalStorageRepositoryImpl>(singletonCImpl, 83));
      this.attentionRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<AttentionRepositoryImpl>(singletonCImpl, 84));
      this.releaseRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<ReleaseRepositoryImpl>(singletonCImpl, 85));
      this.noteNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<NoteNotifications>(singletonCImpl, 86));
      this.workManagerNotePushSyncSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerNotePushSyncScheduler>(singletonCImpl, 87));
      this.invitationNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<InvitationNotifications>(singletonCImpl, 88));
      this.groupNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<GroupNotifications>(singletonCImpl, 89));
      this.partnerNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<PartnerNotifications>(singletonCImpl, 90));
      this.workManagerGroupAccessRevokedSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<WorkManagerGroupAccessRevokedScheduler>(singletonCImpl, 91));
    }

    @SuppressWarnings("unchecked")
    private void initialize4(final ApplicationContextModule applicationContextModuleParam) {

    }

    @Override
    public void injectNibiApplication(NibiApplication nibiApplication) {
      // Delegates to injectNibiApplication2, which sets four fields on the application object.
      injectNibiApplication2(nibiApplication);
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // An empty set, so no component contributes a value for this fragment-context setting.
      return ImmutableSet.<Boolean>of();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Each call returns a new retained-component builder tied to this singleton; every retained
      // component therefore shares all scoped singletons.
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      // Each call returns a new service builder; a service injected through it receives the same
      // singletons as the activities.
      return new ServiceCBuilder(singletonCImpl);
    }

    private NibiApplication injectNibiApplication2(NibiApplication instance) {
      // hiltWorkerFactory() builds a new HiltWorkerFactory each time it is called. Its map holds
      // the six cached worker-factory providers, so workers created through it use the shared
      // singletons.
      NibiApplication_MembersInjector.injectWorkerFactory(instance, hiltWorkerFactory());
      // Passed as Lazy, so injecting the application does not construct WorkManagerOutboxScheduler
      // or WorkManager. The Lazy wraps a provider that is already DoubleCheck-scoped, so its first
      // get() returns the same scheduler OutboxRepositoryImpl receives.
      NibiApplication_MembersInjector.injectOutboxScheduler(instance, DoubleCheck.lazy((Provider) workManagerOutboxSchedulerProvider));
      NibiApplication_MembersInjector.injectProfileRefresh(instance, DoubleCheck.lazy((Provider) workManagerProfileRefreshSchedulerProvider));
      // Unlike the two Lazy fields, SPenLifecycle is built eagerly. Its first construction asks
      // for StylusPreferencesStore and ConversationRepositoryImpl. The repository in turn builds
      // ControlPlaneApi, which needs Retrofit, OkHttpClient, FirebaseAuthInterceptor and
      // FirebaseAuth, plus the database, LiveNotesStore and LocalConversationRemoval. Injecting
      // the application therefore creates much of the network and storage graph.
      NibiApplication_MembersInjector.injectSPen(instance, lifecycleProvider.get());
      return instance;
    }

    /**
     * The DAO helpers are not cached. Each call gets the scoped database and asks the module for
     * the DAO again; ConversationRepositoryImpl, for example, calls three of them during its
     * construction.
     */
    ConversationCacheDao conversationCacheDao() {
      return DatabaseModule_ProvideConversationCacheDaoFactory.provideConversationCacheDao(provideDatabaseProvider.get());
    }

    NoteCacheDao noteCacheDao() {
      return DatabaseModule_ProvideNoteCacheDaoFactory.provideNoteCacheDao(provideDatabaseProvider.get());
    }

    RelationshipCacheDao relationshipCacheDao() {
      return DatabaseModule_ProvideRelationshipCacheDaoFactory.provideRelationshipCacheDao(provideDatabaseProvider.get());
    }

    DrawingDraftDao drawingDraftDao() {
      return DatabaseModule_ProvideDrawingDraftDaoFactory.provideDrawingDraftDao(provideDatabaseProvider.get());
    }

    PendingRevisionDao pendingRevisionDao() {
      return DatabaseModule_ProvidePendingRevisionDaoFactory.providePendingRevisionDao(provideDatabaseProvider.get());
    }

    InvitationCacheDao invitationCacheDao() {
      return DatabaseModule_ProvideInvitationCacheDaoFactory.provideInvitationCacheDao(provideDatabaseProvider.get());
    }

    SyncStateDao syncStateDao() {
      return DatabaseModule_ProvideSyncStateDaoFactory.provideSyncStateDao(provideDatabaseProvider.get());
    }

    ProfileCacheDao profileCacheDao() {
      return DatabaseModule_ProvideProfileCacheDaoFactory.provideProfileCacheDao(provideDatabaseProvider.get());
    }

    PeerProfileCacheDao peerProfileCacheDao() {
      return DatabaseModule_ProvidePeerProfileCacheDaoFactory.providePeerProfileCacheDao(provideDatabaseProvider.get());
    }

    ImmutableMap<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOfListenableWorkerBuilder(
        ) {
      // Worker factories keyed by fully qualified class-name strings, six entries.
      // HiltWorkerFactory looks these names up when WorkManager asks it to create a worker. The
      // strings are not checked against the classes, so a worker that is renamed or moved needs
      // its key changed here, or it will not be matched.
      return ImmutableMap.<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>>builderWithExpectedSize(6).put("app.pritanix.data.push.GroupAccessRevokedWorker", ((javax.inject.Provider) groupAccessRevokedWorker_AssistedFactoryProvider)).put("app.pritanix.data.push.NotePushSyncWorker", ((javax.inject.Provider) notePushSyncWorker_AssistedFactoryProvider)).put("app.pritanix.data.outbox.OutboxWorker", ((javax.inject.Provider) outboxWorker_AssistedFactoryProvider)).put("app.pritanix.data.push.ProfileRefreshWorker", ((javax.inject.Provider) profileRefreshWorker_AssistedFactoryProvider)).put("app.pritanix.data.push.PushTokenWorker", ((javax.inject.Provider) pushTokenWorker_AssistedFactoryProvider)).put("app.pritanix.feature.widget.WidgetRefreshWorker", ((javax.inject.Provider) widgetRefreshWorker_AssistedFactoryProvider)).build();
    }

    Map<String, javax.inject.Provider<WorkerAssistedFactory<? extends ListenableWorker>>> mapOfStringAndProviderOfWorkerAssistedFactoryOfListenableWorker(
        ) {
      // Returns the immutable map from the helper above; a new map is built on every call, but its
      // providers are the same cached fields.
      return mapOfStringAndProviderOfWorkerAssistedFactoryOfListenableWorkerBuilder();
    }

    HiltWorkerFactory hiltWorkerFactory() {
      // Wraps the worker map in a HiltWorkerFactory. Because this method caches nothing, each
      // injection of NibiApplication gets its own factory object backed by the same providers.
      return WorkerFactoryModule_ProvideFactoryFactory.provideFactory(mapOfStringAndProviderOfWorkerAssistedFactoryOfListenableWorker());
    }

    GroupCacheDao groupCacheDao() {
      return DatabaseModule_ProvideGroupCacheDaoFactory.provideGroupCacheDao(provideDatabaseProvider.get());
    }

    SPenSignals sPenSignals() {
      // Not cached: each call asks SPenModule_SignalsFactory for signals built on the one
      // SPenLifecycle instance.
      return SPenModule_SignalsFactory.signals(lifecycleProvider.get());
    }

    GlanceWidgetShownPicture glanceWidgetShownPicture() {
      // Not cached either: each call creates a new GlanceWidgetShownPicture using the application
      // Context.
      return new GlanceWidgetShownPicture(ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
    }

    /**
     * Provider for all 92 singleton-level bindings, keyed by id. It stores only the component, so
     * a case reads the current value of a provider field when get() runs, which is what lets
     * DelegateFactory placeholders be filled in later.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        // Case order follows the id, not the order of the fields. A new binding needs an unused
        // id, a case here, and a field assigned in an initialize method with that id.
        switch (id) {
          case 0: // app.pritanix.data.push.GroupAccessRevokedWorker_AssistedFactory 
          return (T) new GroupAccessRevokedWorker_AssistedFactory() {
            @Override
            public GroupAccessRevokedWorker create(Context context, WorkerParameters params) {
              // The repository is fetched inside create(), so each GroupAccessRevokedWorker
              // receives it when WorkManager builds the worker, not when the factory is made.
              return new GroupAccessRevokedWorker(context, params, singletonCImpl.conversationRepositoryImplProvider.get());
            }
          };

          case 1: // app.pritanix.data.repository.ConversationRepositoryImpl 
          // Seven arguments, in the order of the repository's constructor.
          // localConversationRemovalProvider.get() builds LocalConversationRemoval (id 13), which
          // builds DraftPreviewRepositoryImpl (id 14) and the widget refresh scheduler (id 19).
          // Case 19 takes this repository only as a Lazy, so the chain stops there instead of
          // coming back into this case while it is still running.
          return (T) new ConversationRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.conversationCacheDao(), singletonCImpl.noteCacheDao(), singletonCImpl.relationshipCacheDao(), singletonCImpl.localConversationRemovalProvider.get(), singletonCImpl.provideIoDispatcherProvider.get(), singletonCImpl.liveNotesStoreProvider.get());

          case 2: // app.pritanix.data.remote.ControlPlaneApi 
          return (T) NetworkModule_ProvideControlPlaneApiFactory.provideControlPlaneApi(singletonCImpl.provideRetrofitProvider.get());

          case 3: // retrofit2.Retrofit 
          // The network chain on first use goes ControlPlaneApi (2) to Retrofit (3), which needs
          // OkHttpClient (4), Json (11) and AppEnvironment (10). The client needs
          // FirebaseAuthInterceptor (5), which needs AuthTokenProvider (6), SessionStore (9) and
          // AppEnvironment. AuthTokenProvider needs FirebaseAccounts (7), and FirebaseAccounts
          // needs FirebaseAuth (8).
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get());

          case 4: // okhttp3.OkHttpClient 
          // This is the client that includes FirebaseAuthInterceptor; case 25 supplies a separate
          // client built without it.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.firebaseAuthInterceptorProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get());

          case 5: // app.pritanix.data.remote.FirebaseAuthInterceptor 
          return (T) new FirebaseAuthInterceptor(singletonCImpl.provideAuthTokenProvider.get(), singletonCImpl.sessionStoreProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get());

          case 6: // app.pritanix.data.identity.AuthTokenProvider 
          return (T) NetworkModule_ProvideAuthTokenProviderFactory.provideAuthTokenProvider(singletonCImpl.firebaseAccountsProvider.get());

          case 7: // app.pritanix.data.identity.FirebaseAccounts 
          // The same FirebaseAccounts instance backs both AuthTokenProvider (case 6) and
          // AccountProvider (case 42).
          return (T) new FirebaseAccounts(singletonCImpl.provideFirebaseAuthProvider.get());

          case 8: // com.google.firebase.auth.FirebaseAuth 
          return (T) NetworkModule_ProvideFirebaseAuthFactory.provideFirebaseAuth();

          case 9: // app.pritanix.data.identity.SessionStore 
          return (T) new SessionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 10: // app.pritanix.core.environment.AppEnvironment 
          // AppEnvironment is derived from the application Context once and cached; later readers
          // all get the same object.
          return (T) EnvironmentModule_ProvideAppEnvironmentFactory.provideAppEnvironment(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 12: // app.pritanix.data.local.NibiDatabase 
          // One database per graph, cached by DoubleCheck. The DAO helpers, LocalDataWiper and
          // OutboxRepositoryImpl all read it through this provider.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 13: // app.pritanix.data.repository.LocalConversationRemoval 
          // Nine arguments, including five DAOs obtained fresh through the helper methods. The
          // widget refresh scheduler is read through its placeholder, which has its delegate by
          // the time any get() can run.
          return (T) new LocalConversationRemoval(singletonCImpl.conversationCacheDao(), singletonCImpl.noteCacheDao(), singletonCImpl.relationshipCacheDao(), singletonCImpl.drawingDraftDao(), singletonCImpl.pendingRevisionDao(), singletonCImpl.draftPreviewRepositoryImplProvider.get(), singletonCImpl.mutedConversationsStoreProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 14: // app.pritanix.data.repository.DraftPreviewRepositoryImpl 
          // Reads the scheduler placeholder as well. Building this case first constructs
          // RevisionRenderer, MediaCache with its cache directory, and LocalStickerStore, if they
          // do not exist yet.
          return (T) new DraftPreviewRepositoryImpl(singletonCImpl.revisionRendererProvider.get(), singletonCImpl.mediaCacheProvider.get(), singletonCImpl.localStickerStoreProvider.get(), singletonCImpl.noteCacheDao(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.pendingRevisionDao());

          case 15: // app.pritanix.data.revision.RevisionRenderer 
          return (T) new RevisionRenderer();

          case 16: // app.pritanix.data.media.MediaCache 
          return (T) new MediaCache(singletonCImpl.provideMediaCacheDirectoryProvider.get());

          case 17: // java.io.File 
          return (T) NetworkModule_ProvideMediaCacheDirectoryFactory.provideMediaCacheDirectory(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // app.pritanix.data.drawing.LocalStickerStore 
          return (T) new LocalStickerStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // app.pritanix.feature.widget.WorkManagerWidgetRefreshScheduler 
          // Breaks the cycle: WorkManager and the Context are resolved now, but
          // WidgetContentSourceImpl, ConversationRepositoryImpl and NoteRepositoryImpl are passed
          // as DoubleCheck.lazy wrappers, so none is built until the scheduler calls get() on
          // them. For example, building ConversationRepositoryImpl reaches this case through
          // LocalConversationRemoval and returns without re-entering case 1.
          return (T) new WorkManagerWidgetRefreshScheduler(singletonCImpl.provideWorkManagerProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), DoubleCheck.lazy((Provider) singletonCImpl.widgetContentSourceImplProvider), DoubleCheck.lazy((Provider) singletonCImpl.conversationRepositoryImplProvider), DoubleCheck.lazy((Provider) singletonCImpl.noteRepositoryImplProvider));

          case 20: // androidx.work.WorkManager 
          return (T) NetworkModule_ProvideWorkManagerFactory.provideWorkManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 21: // app.pritanix.data.repository.WidgetContentSourceImpl 
          // Needs ConversationRepositoryImpl and IdentityRepositoryImpl directly. It is reached
          // only through the scheduler's Lazy or by a direct get(), after the repositories' own
          // constructors have finished.
          return (T) new WidgetContentSourceImpl(singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.invitationRepositoryImplProvider.get(), singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 22: // app.pritanix.data.repository.NoteRepositoryImpl 
          // Nine arguments. MediaRepositoryImpl, MediaTransfer and MediaCache are the same
          // instances other note and media code receives, so cached files and transfers are
          // shared.
          return (T) new NoteRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get(), singletonCImpl.mediaTransferProvider.get(), singletonCImpl.mediaCacheProvider.get(), singletonCImpl.noteCacheDao(), singletonCImpl.stickerRepositoryImplProvider.get(), singletonCImpl.revisionRendererProvider.get(), singletonCImpl.provideIoDispatcherProvider.get(), singletonCImpl.liveNotesStoreProvider.get());

          case 23: // app.pritanix.data.repository.MediaRepositoryImpl 
          return (T) new MediaRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.mediaTransferProvider.get(), singletonCImpl.mediaCacheProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 24: // app.pritanix.data.media.MediaTransfer 
          // Uses the client from case 25, not the case-4 client with FirebaseAuthInterceptor.
          return (T) new MediaTransfer(singletonCImpl.provideUnauthenticatedClientProvider.get());

          case 25: // okhttp3.OkHttpClient 
          return (T) NetworkModule_ProvideUnauthenticatedClientFactory.provideUnauthenticatedClient();

          case 26: // kotlinx.coroutines.CoroutineDispatcher 
          // A single CoroutineDispatcher instance; most repositories here take it as their last
          // argument.
          return (T) DispatchersModule_ProvideIoDispatcherFactory.provideIoDispatcher();

          case 27: // app.pritanix.data.repository.StickerRepositoryImpl 
          return (T) new StickerRepositoryImpl(singletonCImpl.localStickerStoreProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 28: // app.pritanix.data.note.LiveNotesStore 
          return (T) new LiveNotesStore();

          case 29: // app.pritanix.data.repository.InvitationRepositoryImpl 
          // Uses five DAOs, among them InvitationCacheDao and SyncStateDao, which no other
          // repository in this graph receives, plus the shared LocalConversationRemoval.
          return (T) new InvitationRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.conversationCacheDao(), singletonCImpl.noteCacheDao(), singletonCImpl.relationshipCacheDao(), singletonCImpl.invitationCacheDao(), singletonCImpl.syncStateDao(), singletonCImpl.localConversationRemovalProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 30: // app.pritanix.data.repository.IdentityRepositoryImpl 
          // Twelve dependencies. On first creation this builds the key source (31 then 32), the
          // legacy-credential chain (33 to 36), LocalDataWiper (37), AccountProvider (42),
          // FirebasePushTokenReset (43 to 45) and the outbox scheduler (46), reusing whatever
          // already exists.
          return (T) new IdentityRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIdentityKeySourceProvider.get(), singletonCImpl.sessionStoreProvider.get(), singletonCImpl.provideLegacyCredentialsProvider.get(), singletonCImpl.profileCacheDao(), singletonCImpl.peerProfileCacheDao(), singletonCImpl.localDataWiperProvider.get(), singletonCImpl.provideAppPreferencesProvider.get(), singletonCImpl.provideAccountProvider.get(), singletonCImpl.firebasePushTokenResetProvider.get(), singletonCImpl.workManagerOutboxSchedulerProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 31: // app.pritanix.data.identity.IdentityKeySource 
          return (T) NetworkModule_ProvideIdentityKeySourceFactory.provideIdentityKeySource(singletonCImpl.deviceKeyStoreProvider.get());

          case 32: // app.pritanix.data.identity.DeviceKeyStore 
          // DeviceKeyStore is scoped, so IdentityKeySource (case 31) and KeystorePeerSigner (case
          // 61) work with the same instance.
          return (T) new DeviceKeyStore();

          case 33: // app.pritanix.data.identity.LegacyCredentials 
          return (T) NetworkModule_ProvideLegacyCredentialsFactory.provideLegacyCredentials(singletonCImpl.storedLegacyCredentialsProvider.get());

          case 34: // app.pritanix.data.identity.StoredLegacyCredentials 
          // Combines CredentialStore (35) and AccountSessionStore (36); case 33 then exposes the
          // result as LegacyCredentials.
          return (T) new StoredLegacyCredentials(singletonCImpl.provideCredentialStoreProvider.get(), singletonCImpl.accountSessionStoreProvider.get());

          case 35: // app.pritanix.data.identity.CredentialStore 
          return (T) DatabaseModule_ProvideCredentialStoreFactory.provideCredentialStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 36: // app.pritanix.data.identity.AccountSessionStore 
          return (T) new AccountSessionStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 37: // app.pritanix.data.identity.LocalDataWiper 
          // Receives the database and the same preference stores that other code uses
          // (AppPreferences, SavedColoursStore, HomeLayoutStore, MutedConversationsStore), plus
          // the widget refresh scheduler.
          return (T) new LocalDataWiper(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.provideAppPreferencesProvider.get(), singletonCImpl.savedColoursStoreProvider.get(), singletonCImpl.homeLayoutStoreProvider.get(), singletonCImpl.mutedConversationsStoreProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 38: // app.pritanix.data.preferences.AppPreferences 
          return (T) DatabaseModule_ProvideAppPreferencesFactory.provideAppPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 39: // app.pritanix.data.preferences.SavedColoursStore 
          return (T) new SavedColoursStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 40: // app.pritanix.data.preferences.HomeLayoutStore 
          return (T) new HomeLayoutStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 41: // app.pritanix.data.preferences.MutedConversationsStore 
          return (T) new MutedConversationsStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 42: // app.pritanix.data.identity.AccountProvider 
          return (T) NetworkModule_ProvideAccountProviderFactory.provideAccountProvider(singletonCImpl.firebaseAccountsProvider.get());

          case 43: // app.pritanix.data.push.FirebasePushTokenReset 
          // Holds the push-token scheduler from case 44, the same instance NibiMessagingService
          // and MainViewModel receive.
          return (T) new FirebasePushTokenReset(singletonCImpl.workManagerPushTokenSchedulerProvider.get(), singletonCImpl.provideFirebaseMessagingProvider.get());

          case 44: // app.pritanix.data.push.WorkManagerPushTokenScheduler 
          return (T) new WorkManagerPushTokenScheduler(singletonCImpl.provideWorkManagerProvider.get());

          case 45: // com.google.firebase.messaging.FirebaseMessaging 
          return (T) NetworkModule_ProvideFirebaseMessagingFactory.provideFirebaseMessaging();

          case 46: // app.pritanix.data.outbox.WorkManagerOutboxScheduler 
          return (T) new WorkManagerOutboxScheduler(singletonCImpl.provideWorkManagerProvider.get());

          case 47: // app.pritanix.data.push.NotePushSyncWorker_AssistedFactory 
          return (T) new NotePushSyncWorker_AssistedFactory() {
            @Override
            public NotePushSyncWorker create(Context context, WorkerParameters params) {
              // Dependencies are resolved per worker inside create(); the note repository and
              // widget scheduler are the shared singletons.
              return new NotePushSyncWorker(context, params, singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get());
            }
          };

          case 48: // app.pritanix.data.outbox.OutboxWorker_AssistedFactory 
          return (T) new OutboxWorker_AssistedFactory() {
            @Override
            public OutboxWorker create(Context context, WorkerParameters params) {
              // Each OutboxWorker gets the scoped OutboxSender, so work runs through one sender
              // object.
              return new OutboxWorker(context, params, singletonCImpl.outboxSenderProvider.get());
            }
          };

          case 49: // app.pritanix.data.outbox.OutboxSender 
          // OutboxSender posts to the same InMemoryNoteUpdateBus the canvas and conversation
          // ViewModels receive, and reads PendingRevisionDao, which OutboxRepositoryImpl also
          // reads.
          return (T) new OutboxSender(singletonCImpl.pendingRevisionDao(), singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.workManagerWidgetRefreshSchedulerProvider.get(), singletonCImpl.inMemoryNoteUpdateBusProvider.get());

          case 50: // app.pritanix.data.push.InMemoryNoteUpdateBus 
          return (T) new InMemoryNoteUpdateBus();

          case 51: // app.pritanix.data.push.ProfileRefreshWorker_AssistedFactory 
          return (T) new ProfileRefreshWorker_AssistedFactory() {
            @Override
            public ProfileRefreshWorker create(Context context, WorkerParameters params) {
              return new ProfileRefreshWorker(context, params, singletonCImpl.identityRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());
            }
          };

          case 52: // app.pritanix.data.push.PushTokenWorker_AssistedFactory 
          return (T) new PushTokenWorker_AssistedFactory() {
            @Override
            public PushTokenWorker create(Context context, WorkerParameters params) {
              // The push-token repository is resolved per worker from its scoped provider, id 53.
              return new PushTokenWorker(context, params, singletonCImpl.pushTokenRepositoryImplProvider.get());
            }
          };

          case 53: // app.pritanix.data.repository.PushTokenRepositoryImpl 
          // Shares SessionStore, FirebaseMessaging and AppPreferences with the identity and
          // push-reset bindings.
          return (T) new PushTokenRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.sessionStoreProvider.get(), singletonCImpl.provideFirebaseMessagingProvider.get(), singletonCImpl.provideAppPreferencesProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 54: // app.pritanix.feature.widget.WidgetRefreshWorker_AssistedFactory 
          return (T) new WidgetRefreshWorker_AssistedFactory() {
            @Override
            public WidgetRefreshWorker create(Context context, WorkerParameters params) {
              // Each widget worker gets the content source and both repositories directly, not as
              // Lazy, because by the time a worker runs the graph is fully built.
              return new WidgetRefreshWorker(context, params, singletonCImpl.widgetContentSourceImplProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get(), singletonCImpl.noteRepositoryImplProvider.get());
            }
          };

          case 55: // app.pritanix.data.push.WorkManagerProfileRefreshScheduler 
          return (T) new WorkManagerProfileRefreshScheduler(singletonCImpl.provideWorkManagerProvider.get());

          case 56: // app.pritanix.spen.SPenLifecycle 
          // Built through SPenModule from the application Context, the stylus preferences and the
          // conversation repository; NibiApplication triggers this case when it is injected.
          return (T) SPenModule_LifecycleFactory.lifecycle(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.stylusPreferencesStoreProvider.get(), singletonCImpl.conversationRepositoryImplProvider.get());

          case 57: // app.pritanix.data.preferences.StylusPreferencesStore 
          return (T) new StylusPreferencesStore(singletonCImpl.provideAppPreferencesProvider.get());

          case 58: // app.pritanix.feature.live.LiveSessionController 
          // Ten dependencies, among them LiveSignalingRepositoryImpl (59), which builds
          // LiveRoomSockets (60), and KeystorePeerSigner (61), which shares DeviceKeyStore with
          // the identity key source.
          return (T) new LiveSessionController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.liveSignalingRepositoryImplProvider.get(), singletonCImpl.keystorePeerSignerProvider.get(), singletonCImpl.inMemorySignalNudgeBusProvider.get(), singletonCImpl.androidNetworkChangesProvider.get(), singletonCImpl.stickerRepositoryImplProvider.get(), singletonCImpl.liveInviteRepositoryImplProvider.get(), singletonCImpl.inMemoryLiveInviteAnswerBusProvider.get(), singletonCImpl.processAppForegroundProvider.get(), singletonCImpl.identityRepositoryImplProvider.get());

          case 59: // app.pritanix.data.repository.LiveSignalingRepositoryImpl 
          return (T) new LiveSignalingRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIoDispatcherProvider.get(), singletonCImpl.liveRoomSocketsProvider.get());

          case 60: // app.pritanix.data.live.LiveRoomSockets 
          // Uses the case-4 client with FirebaseAuthInterceptor and the same Json and
          // AppEnvironment as Retrofit.
          return (T) new LiveRoomSockets(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get());

          case 61: // app.pritanix.data.identity.KeystorePeerSigner 
          return (T) new KeystorePeerSigner(singletonCImpl.deviceKeyStoreProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 62: // app.pritanix.data.live.InMemorySignalNudgeBus 
          return (T) new InMemorySignalNudgeBus();

          case 63: // app.pritanix.data.live.AndroidNetworkChanges 
          return (T) new AndroidNetworkChanges(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 64: // app.pritanix.data.repository.LiveInviteRepositoryImpl 
          return (T) new LiveInviteRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 65: // app.pritanix.data.live.InMemoryLiveInviteAnswerBus 
          return (T) new InMemoryLiveInviteAnswerBus();

          case 66: // app.pritanix.data.push.ProcessAppForeground 
          return (T) new ProcessAppForeground();

          case 67: // app.pritanix.data.push.LiveInviteCoordinator 
          // Receives the same LiveInviteRepositoryImpl, ProcessAppForeground and
          // InMemoryLiveInviteAnswerBus as LiveSessionController.
          return (T) new LiveInviteCoordinator(singletonCImpl.provideLiveInviteInboxProvider.get(), singletonCImpl.liveInviteNotificationsProvider.get(), singletonCImpl.liveInviteRepositoryImplProvider.get(), singletonCImpl.processAppForegroundProvider.get(), singletonCImpl.inMemoryLiveInviteAnswerBusProvider.get());

          case 68: // app.pritanix.domain.live.LiveInviteInbox 
          return (T) LiveInviteModule_ProvideLiveInviteInboxFactory.provideLiveInviteInbox();

          case 69: // app.pritanix.data.push.LiveInviteNotifications 
          return (T) new LiveInviteNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 70: // app.pritanix.data.repository.DrawingDraftRepositoryImpl 
          return (T) new DrawingDraftRepositoryImpl(singletonCImpl.drawingDraftDao(), singletonCImpl.provideIoDispatcherProvider.get());

          case 71: // app.pritanix.data.repository.PhotoRepositoryImpl 
          return (T) new PhotoRepositoryImpl(singletonCImpl.localPhotoStoreProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 72: // app.pritanix.data.photo.LocalPhotoStore 
          return (T) new LocalPhotoStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 73: // app.pritanix.data.repository.OutboxRepositoryImpl 
          // Gets both PendingRevisionDao and the database object itself, along with the outbox
          // scheduler.
          return (T) new OutboxRepositoryImpl(singletonCImpl.pendingRevisionDao(), singletonCImpl.workManagerOutboxSchedulerProvider.get(), singletonCImpl.provideIoDispatcherProvider.get(), singletonCImpl.provideDatabaseProvider.get());

          case 74: // app.pritanix.feature.live.LiveCanvasSessionAdapter 
          // Wraps the shared LiveSessionController and StickerRepositoryImpl for canvas use;
          // CanvasViewModel is the one caller shown.
          return (T) new LiveCanvasSessionAdapter(singletonCImpl.liveSessionControllerProvider.get(), singletonCImpl.stickerRepositoryImplProvider.get());

          case 75: // app.pritanix.data.push.InMemorySocialUpdateBus 
          return (T) new InMemorySocialUpdateBus();

          case 76: // app.pritanix.data.repository.NewNotePosterImpl 
          // Six repositories, all shared instances, so a note posted here uses the same drafts,
          // previews and outbox as the conversation and canvas screens.
          return (T) new NewNotePosterImpl(singletonCImpl.noteRepositoryImplProvider.get(), singletonCImpl.outboxRepositoryImplProvider.get(), singletonCImpl.drawingDraftRepositoryImplProvider.get(), singletonCImpl.draftPreviewRepositoryImplProvider.get(), singletonCImpl.photoRepositoryImplProvider.get(), singletonCImpl.mediaRepositoryImplProvider.get());

          case 77: // app.pritanix.data.note.LiveNotesImpl 
          // Shares LiveNotesStore (case 28) with NoteRepositoryImpl and
          // ConversationRepositoryImpl.
          return (T) new LiveNotesImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.liveNotesStoreProvider.get());

          case 78: // app.pritanix.data.repository.PartnerRepositoryImpl 
          return (T) new PartnerRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 79: // app.pritanix.data.repository.GroupRepositoryImpl 
          // Reads GroupCacheDao, which only this repository receives, and the shared
          // LocalConversationRemoval.
          return (T) new GroupRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.groupCacheDao(), singletonCImpl.conversationCacheDao(), singletonCImpl.localConversationRemovalProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 80: // app.pritanix.data.note.InMemoryNoteListFreshness 
          return (T) new InMemoryNoteListFreshness();

          case 81: // app.pritanix.data.repository.FriendRepositoryImpl 
          return (T) new FriendRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 82: // app.pritanix.data.repository.HealthRepositoryImpl 
          return (T) new HealthRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideAppEnvironmentProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 83: // app.pritanix.data.repository.LocalStorageRepositoryImpl 
          return (T) new LocalStorageRepositoryImpl(singletonCImpl.syncStateDao(), singletonCImpl.provideIoDispatcherProvider.get());

          case 84: // app.pritanix.data.repository.AttentionRepositoryImpl 
          // Backed only by AppPreferences, so it needs neither the network nor the database.
          return (T) new AttentionRepositoryImpl(singletonCImpl.provideAppPreferencesProvider.get());

          case 85: // app.pritanix.data.update.ReleaseRepositoryImpl 
          return (T) new ReleaseRepositoryImpl(singletonCImpl.provideControlPlaneApiProvider.get(), singletonCImpl.provideIoDispatcherProvider.get());

          case 86: // app.pritanix.data.push.NoteNotifications 
          return (T) new NoteNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 87: // app.pritanix.data.push.WorkManagerNotePushSyncScheduler 
          return (T) new WorkManagerNotePushSyncScheduler(singletonCImpl.provideWorkManagerProvider.get());

          case 88: // app.pritanix.data.push.InvitationNotifications 
          return (T) new InvitationNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 89: // app.pritanix.data.push.GroupNotifications 
          return (T) new GroupNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 90: // app.pritanix.data.push.PartnerNotifications 
          return (T) new PartnerNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 91: // app.pritanix.data.push.WorkManagerGroupAccessRevokedScheduler 
          return (T) new WorkManagerGroupAccessRevokedScheduler(singletonCImpl.provideWorkManagerProvider.get());

          // Any id from outside 0 to 91 throws AssertionError carrying the id; only a mistyped id
          // in an initialize method could reach it.
          default: throw new AssertionError(id);
        }
      }
    }
  }
}
