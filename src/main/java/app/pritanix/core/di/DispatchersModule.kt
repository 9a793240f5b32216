/*
 * Binds the io and default dispatchers from AppDispatchers as singleton CoroutineDispatcher
 * values, telling them apart by the "default" name qualifier.
 */
package app.pritanix.core.di

import app.pritanix.core.concurrency.AppDispatchers
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Provides the shared [AppDispatchers] as process-wide singletons.
 */
@Module
object DispatchersModule {
    /**
     * An injection site that asks for a CoroutineDispatcher with no qualifier receives the io
     * dispatcher.
     */
    @Provides
    @Singleton
    fun provideIoDispatcher(): CoroutineDispatcher = AppDispatchers.io

    @Provides
    @Singleton
    @Named("default")
    fun provideDefaultDispatcher(): CoroutineDispatcher = AppDispatchers.default
}
