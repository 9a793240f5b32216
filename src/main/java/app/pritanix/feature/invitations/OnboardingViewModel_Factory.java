/*
 * Builds OnboardingViewModel instances from providers of identity, push token and app environment
 * values. create stores the three providers, and each get asks every provider once, in that order.
 * It hands the results to the static newInstance, which calls the OnboardingViewModel constructor.
 */
package app.pritanix.feature.invitations;

import app.pritanix.core.environment.AppEnvironment;
import app.pritanix.domain.identity.IdentityRepository;
import app.pritanix.domain.push.PushTokenRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<IdentityRepository> identityRepositoryProvider;

  private final Provider<PushTokenRepository> pushTokenRepositoryProvider;

  private final Provider<AppEnvironment> environmentProvider;

  /**
   * Private, reached only through create, and stores the providers without checks.
   */
  private OnboardingViewModel_Factory(Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PushTokenRepository> pushTokenRepositoryProvider,
      Provider<AppEnvironment> environmentProvider) {
    this.identityRepositoryProvider = identityRepositoryProvider;
    this.pushTokenRepositoryProvider = pushTokenRepositoryProvider;
    this.environmentProvider = environmentProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // No caching: each call returns a new view model built from the providers' current values.
    return newInstance(identityRepositoryProvider.get(), pushTokenRepositoryProvider.get(), environmentProvider.get());
  }

  public static OnboardingViewModel_Factory create(
      Provider<IdentityRepository> identityRepositoryProvider,
      Provider<PushTokenRepository> pushTokenRepositoryProvider,
      Provider<AppEnvironment> environmentProvider) {
    return new OnboardingViewModel_Factory(identityRepositoryProvider, pushTokenRepositoryProvider, environmentProvider);
  }

  /**
   * Usable without providers, and the argument order must match the constructor's.
   */
  public static OnboardingViewModel newInstance(IdentityRepository identityRepository,
      PushTokenRepository pushTokenRepository, AppEnvironment environment) {
    return new OnboardingViewModel(identityRepository, pushTokenRepository, environment);
  }
}
