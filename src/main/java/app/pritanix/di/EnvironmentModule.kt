/*
 * Provides one AppEnvironment for the whole app, fixed to the staging id, with its base URL and
 * optional web client id resolved once when first injected.
 */
package app.pritanix.di

import android.content.Context
import app.pritanix.BuildConfig
import app.pritanix.R
import app.pritanix.core.environment.AppEnvironment
import app.pritanix.core.environment.AppEnvironmentId
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds the active [AppEnvironment]. This build is staging.
 */
@Module
@InstallIn(SingletonComponent::class)
object EnvironmentModule {
    @Provides
    @Singleton
    fun provideAppEnvironment(
        @ApplicationContext context: Context,
    ): AppEnvironment {
        // A blank resource value becomes a null client id below, so callers see null instead of an
        // empty string.
        val webClientId = context.getString(R.string.default_web_client_id)
        // valueOf throws IllegalArgumentException at injection if no AppEnvironmentId constant is
        // named exactly STAGING.
        return AppEnvironment(
            AppEnvironmentId.valueOf("STAGING"),
            // The system property "nibi.apiBaseUrl" points runs and tests at another server.
            System.getProperty("nibi.apiBaseUrl", BuildConfig.API_BASE_URL),
            webClientId.ifBlank { null },
        )
    }
}
