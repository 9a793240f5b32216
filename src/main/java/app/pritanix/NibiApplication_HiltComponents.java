/*
 * Defines the application's Dagger component hierarchy as nested types. SingletonC is the root and
 * lists the app-wide modules. Each builder module declares one subcomponent and binds its Builder
 * to the matching Hilt builder interface, so a parent can create its children. SingletonC is the
 * parent of ActivityRetainedC and ServiceC. ActivityRetainedC is the parent of ActivityC and
 * ViewModelC. ActivityC is the parent of FragmentC and ViewC, and FragmentC is the parent of
 * ViewWithFragmentC. Components also implement injector and entry-point interfaces, which is how
 * the application, the activities, the messaging service and Hilt's managers reach their bindings.
 */
package app.pritanix;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import app.pritanix.core.di.DispatchersModule;
import app.pritanix.data.di.DatabaseModule;
import app.pritanix.data.di.LiveInviteModule;
import app.pritanix.data.di.NetworkModule;
import app.pritanix.data.di.RepositoryModule;
import app.pritanix.data.outbox.OutboxWorker_HiltModule;
import app.pritanix.data.push.GroupAccessRevokedWorker_HiltModule;
import app.pritanix.data.push.NibiMessagingService_GeneratedInjector;
import app.pritanix.data.push.NotePushSyncWorker_HiltModule;
import app.pritanix.data.push.ProfileRefreshWorker_HiltModule;
import app.pritanix.data.push.PushTokenWorker_HiltModule;
import app.pritanix.di.EnvironmentModule;
import app.pritanix.feature.canvas.CanvasViewModel_HiltModules;
import app.pritanix.feature.canvas.ColourPickerViewModel_HiltModules;
import app.pritanix.feature.canvas.NoteHistoryViewModel_HiltModules;
import app.pritanix.feature.canvas.SPenAutoSendViewModel_HiltModules;
import app.pritanix.feature.canvas.stylus.StylusViewModel_HiltModules;
import app.pritanix.feature.conversations.ConversationMenuViewModel_HiltModules;
import app.pritanix.feature.conversations.ConversationViewModel_HiltModules;
import app.pritanix.feature.conversations.GroupViewModel_HiltModules;
import app.pritanix.feature.conversations.HomeViewModel_HiltModules;
import app.pritanix.feature.conversations.NewGroupViewModel_HiltModules;
import app.pritanix.feature.invitations.InviteViewModel_HiltModules;
import app.pritanix.feature.invitations.JoinPreviewViewModel_HiltModules;
import app.pritanix.feature.invitations.OnboardingViewModel_HiltModules;
import app.pritanix.feature.invitations.PartneredViewModel_HiltModules;
import app.pritanix.feature.invitations.PreviewViewModel_HiltModules;
import app.pritanix.feature.live.LiveCanvasModule;
import app.pritanix.feature.live.LiveDiagnosticViewModel_HiltModules;
import app.pritanix.feature.widget.WidgetConfigurationActivity_GeneratedInjector;
import app.pritanix.feature.widget.WidgetConfigurationViewModel_HiltModules;
import app.pritanix.feature.widget.WidgetEntryViewModel_HiltModules;
import app.pritanix.feature.widget.WidgetModule;
import app.pritanix.feature.widget.WidgetRefreshWorker_HiltModule;
import app.pritanix.live.LiveInviteJoinViewModel_HiltModules;
import app.pritanix.settings.SettingsViewModel_HiltModules;
import app.pritanix.spen.SPenModule;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class NibiApplication_HiltComponents {
  /**
   * Private constructor: the class is only a namespace for the nested components and modules.
   */
  private NibiApplication_HiltComponents() {
  }

  /**
   * Declaring ViewWithFragmentC as a subcomponent makes its Builder injectable wherever this
   * module is installed, which is FragmentC.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Exposes the concrete builder under Hilt's ViewWithFragmentComponentBuilder type, the type
     * FragmentC's view-with-fragment builder entry point serves.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so each fragment component is a child of an activity component and
   * sees its bindings.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Also installed in ActivityC, so a view's ViewC is a child of its activity's component.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so view-model components hang off the retained component and
   * not off ActivityC.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, making each activity component a child of the retained
   * component.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in the root SingletonC; SingletonC implements the retained-component builder entry
   * point that hands this builder out.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so service components are direct children of the root.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Root component. Its modules supply app-wide bindings such as the database, network,
   * dispatchers, environment, repositories, the S Pen and widget modules, and the worker modules
   * alongside HiltWrapper_WorkerFactoryModule. It is marked with both the jakarta and the javax
   * Singleton annotations, so bindings scoped with either one get a single instance in this
   * component. Implementing NibiApplication_GeneratedInjector lets the application inject itself.
   * The builder entry points let Hilt's managers create retained and service components from it.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          DatabaseModule.class,
          DispatchersModule.class,
          EnvironmentModule.class,
          GroupAccessRevokedWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          LiveCanvasModule.class,
          LiveInviteModule.class,
          NetworkModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          NotePushSyncWorker_HiltModule.class,
          OutboxWorker_HiltModule.class,
          ProfileRefreshWorker_HiltModule.class,
          PushTokenWorker_HiltModule.class,
          RepositoryModule.class,
          SPenModule.class,
          WidgetModule.class,
          WidgetRefreshWorker_HiltModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements NibiApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Activity-level component. Implementing the MainActivity and WidgetConfigurationActivity
   * injector interfaces means both activities get their fields from here. The view-model factory
   * entry points let Hilt supply each activity's default view-model factory.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      WidgetConfigurationActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Extends Hilt's ActivityComponentBuilder so the @Binds in ActivityCBuilderModule can expose
    // it under that type; each subcomponent below follows the same pattern.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Fragment-level component. Its only module makes ViewWithFragmentC creatable from a fragment,
   * and its entry points serve fragment view-model factories and view-with-fragment builders.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Each BindsModule listed here adds one view model to the class-keyed ViewModel map, and that
   * map is what HiltViewModelFactory draws on. The same 21 view models appear as KeyModules in
   * ActivityRetainedC, so adding or removing a view model means changing both lists to keep them
   * matched.
   */
  @Subcomponent(
      modules = {
          CanvasViewModel_HiltModules.BindsModule.class,
          ColourPickerViewModel_HiltModules.BindsModule.class,
          ConversationMenuViewModel_HiltModules.BindsModule.class,
          ConversationViewModel_HiltModules.BindsModule.class,
          GroupViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          InviteViewModel_HiltModules.BindsModule.class,
          JoinPreviewViewModel_HiltModules.BindsModule.class,
          LiveDiagnosticViewModel_HiltModules.BindsModule.class,
          LiveInviteJoinViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          NewGroupViewModel_HiltModules.BindsModule.class,
          NoteHistoryViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          PartneredViewModel_HiltModules.BindsModule.class,
          PreviewViewModel_HiltModules.BindsModule.class,
          SPenAutoSendViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          StylusViewModel_HiltModules.BindsModule.class,
          WidgetConfigurationViewModel_HiltModules.BindsModule.class,
          WidgetEntryViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Has no modules of its own; it only inherits bindings from FragmentC.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC with no modules, so views see only activity-level and wider bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Retained component. Besides the lifecycle and SavedStateHandle modules, it installs every view
   * model's KeyModule, each contributing true under its class key, so the set of injectable view
   * models is fixed here, above ViewModelC. It also installs the builder modules that let it
   * create ActivityC and ViewModelC.
   */
  @Subcomponent(
      modules = {
          CanvasViewModel_HiltModules.KeyModule.class,
          ColourPickerViewModel_HiltModules.KeyModule.class,
          ConversationMenuViewModel_HiltModules.KeyModule.class,
          ConversationViewModel_HiltModules.KeyModule.class,
          GroupViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          InviteViewModel_HiltModules.KeyModule.class,
          JoinPreviewViewModel_HiltModules.KeyModule.class,
          LiveDiagnosticViewModel_HiltModules.KeyModule.class,
          LiveInviteJoinViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          NewGroupViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          NoteHistoryViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          PartneredViewModel_HiltModules.KeyModule.class,
          PreviewViewModel_HiltModules.KeyModule.class,
          SPenAutoSendViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          StylusViewModel_HiltModules.KeyModule.class,
          WidgetConfigurationViewModel_HiltModules.KeyModule.class,
          WidgetEntryViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service-level component with no modules; implementing NibiMessagingService_GeneratedInjector
   * is what lets the messaging service receive its fields.
   */
  @Subcomponent
  public abstract static class ServiceC implements NibiMessagingService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
