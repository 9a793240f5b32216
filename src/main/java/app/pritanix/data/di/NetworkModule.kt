/*
 * Builds the HTTP stack and Firebase handles. ControlPlaneApi is created by Retrofit on the
 * unqualified OkHttpClient, so each API call passes both auth interceptors, and bodies use the
 * single shared Json. The @UnauthenticatedClient builds its own OkHttpClient with neither
 * interceptor and longer timeouts. The media directory sits under filesDir, not cacheDir, so the
 * system does not clear it to free space.
 */
package app.pritanix.data.di

import android.content.Context
import androidx.work.WorkManager
import app.pritanix.core.environment.AppEnvironment
import app.pritanix.data.identity.AccountProvider
import app.pritanix.data.identity.AuthTokenProvider
import app.pritanix.data.identity.DeviceKeyStore
import app.pritanix.data.identity.FirebaseAccounts
import app.pritanix.data.identity.IdentityKeySource
import app.pritanix.data.identity.LegacyCredentials
import app.pritanix.data.identity.StoredLegacyCredentials
import app.pritanix.data.media.MediaCacheDirectory
import app.pritanix.data.media.UnauthenticatedClient
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.FirebaseAuthInterceptor
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
object NetworkModule {

    /**
     * getInstance returns the handle for the default FirebaseApp and throws if Firebase is not
     * initialised. The same holds for FirebaseAuth below.
     */
    @Provides
    @Singleton
    fun provideFirebaseMessaging(): FirebaseMessaging = FirebaseMessaging.getInstance()

    @Provides
    @Singleton
    fun provideFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * [FirebaseAccounts] implements both, so the consumer chooses the view it wants.
     */
    @Provides
    @Singleton
    fun provideAuthTokenProvider(accounts: FirebaseAccounts): AuthTokenProvider = accounts

    /**
     * This provider and provideAuthTokenProvider each cache their own result. The two interfaces
     * share one FirebaseAccounts only if that class is itself provided as a single instance.
     */
    @Provides
    @Singleton
    fun provideAccountProvider(accounts: FirebaseAccounts): AccountProvider = accounts

    /**
     * IdentityKeySource and LegacyCredentials are exposed the same way, as the implementation
     * typed as its interface.
     */
    @Provides
    @Singleton
    fun provideIdentityKeySource(keys: DeviceKeyStore): IdentityKeySource = keys

    @Provides
    @Singleton
    fun provideLegacyCredentials(stored: StoredLegacyCredentials): LegacyCredentials = stored

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Response fields that the Kotlin model lacks are skipped instead of failing decoding with
        // a SerializationException.
        ignoreUnknownKeys = true
        // Null properties are left out of encoded JSON, and an absent field decodes to null for a
        // nullable property.
        explicitNulls = false
    }

    /**
     * FirebaseAuthInterceptor is an application interceptor and runs once per call.
     * ForeignOriginGuard, given the API base URL, is a network interceptor, so it also sees each
     * redirect and retry sent on the wire. Connects time out at 10 s, and reads and writes at 20
     * s. Retrying on connection failure is also OkHttp's default.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        authInterceptor: FirebaseAuthInterceptor,
        environment: AppEnvironment,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addNetworkInterceptor(FirebaseAuthInterceptor.ForeignOriginGuard(environment.apiBaseUrl))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    @Provides
    @Singleton
    fun provideWorkManager(@ApplicationContext context: Context): WorkManager = WorkManager.getInstance(context)

    /**
     * Where media is cached. No directory is created here.
     */
    @Provides
    @Singleton
    @MediaCacheDirectory
    fun provideMediaCacheDirectory(@ApplicationContext context: Context): File =
        File(context.filesDir, "media")

    /**
     * The base client minus the ID-token interceptor.
     */
    @Provides
    @Singleton
    @UnauthenticatedClient
    fun provideUnauthenticatedClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Retrofit rejects a base URL whose path does not end in '/', and ControlPlaneApi's relative
     * paths resolve against that URL. The authenticated client is used here.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, json: Json, environment: AppEnvironment): Retrofit = Retrofit.Builder()
        .baseUrl(environment.apiBaseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * create builds a runtime proxy for the interface, and scoping it keeps one proxy for all
     * injectors.
     */
    @Provides
    @Singleton
    fun provideControlPlaneApi(retrofit: Retrofit): ControlPlaneApi =
        retrofit.create(ControlPlaneApi::class.java)
}
