package dns.hosts.server.change.core.di

import com.hosts.data.HostsRepository

class AppModule {
    /**
     * Builds a new HostsRepository on every call; nothing here caches it.
     */
    fun provideDependency(): HostsRepository{
        return HostsRepository()
    }
}
