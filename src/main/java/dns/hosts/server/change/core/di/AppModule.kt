package dns.hosts.server.change.core.di

import com.squareup.otto.Bus

class AppModule {
    /**
     * Builds a new Bus on every call; nothing here caches it.
     */
    fun provideEventBus(): Bus{
        return Bus()
    }
}
