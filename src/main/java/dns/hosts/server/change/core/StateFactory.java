/*
 * A single-constant enum factory whose get builds a new HostsFileManager on every call; any
 * sharing comes from wrapping it.
 */
package dns.hosts.server.change.core;

import dagger.internal.Factory;

public enum StateFactory implements Factory<HostsFileManager> {
	INSTANCE;

	@Override
	public HostsFileManager get() {
		return new HostsFileManager();
	}

	public static Factory<HostsFileManager> create() {
		return INSTANCE;
	}
}
