/* Stand-in for the privilege elevation library (liftlib): holds its settings only, nothing is ever elevated. */
package com.sshtools.liftlib;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public final class Elevator {

	public enum ReauthorizationPolicy {
		NEVER
	}

	@FunctionalInterface
	public interface RuntimePathProvider {
		void accept(Collection<String> libraryPaths, Collection<String> modulePaths, Collection<String> systemPaths);
	}

	public static final class ElevatorBuilder {
		private ReauthorizationPolicy reauthorizationPolicy = ReauthorizationPolicy.NEVER;
		private String password;
		private Supplier<RPC> rpc;
		private List<RuntimePathProvider> runtimePathProviders = List.of();
		private boolean devMode;

		public ElevatorBuilder withReauthorizationPolicy(ReauthorizationPolicy reauthorizationPolicy) {
			this.reauthorizationPolicy = reauthorizationPolicy;
			return this;
		}

		public ElevatorBuilder withPasswordString(String password) {
			this.password = password;
			return this;
		}

		public ElevatorBuilder withRPC(Supplier<RPC> rpc) {
			this.rpc = rpc;
			return this;
		}

		public ElevatorBuilder withRuntimePathProviders(RuntimePathProvider... providers) {
			runtimePathProviders = List.copyOf(Arrays.asList(providers));
			return this;
		}

		public ElevatorBuilder withDevMode(boolean devMode) {
			this.devMode = devMode;
			return this;
		}

		public Elevator build() {
			return new Elevator(this);
		}
	}

	private final ReauthorizationPolicy reauthorizationPolicy;
	private final String password;
	private final Supplier<RPC> rpc;
	private final List<RuntimePathProvider> runtimePathProviders;
	private final boolean devMode;

	private Elevator(ElevatorBuilder builder) {
		reauthorizationPolicy = builder.reauthorizationPolicy;
		password = builder.password;
		rpc = builder.rpc;
		runtimePathProviders = builder.runtimePathProviders;
		devMode = builder.devMode;
	}
}
