/* Stand-in for the privilege elevation library (liftlib): nothing is ever elevated, so its settings go no further. */
package com.sshtools.liftlib;

import java.util.Collection;
import java.util.function.Supplier;

public final class Elevator {

	public enum ReauthorizationPolicy {
		NEVER
	}

	@FunctionalInterface
	public interface RuntimePathProvider {
		void accept(Collection<String> libraryPaths, Collection<String> modulePaths, Collection<String> systemPaths);
	}

	/**
	 * Each setter here ignores its argument, unlike liftlib, whose builder keeps settings for the
	 * built Elevator.
	 */
	public static final class ElevatorBuilder {

		public ElevatorBuilder withReauthorizationPolicy(ReauthorizationPolicy reauthorizationPolicy) {
			return this;
		}

		public ElevatorBuilder withPasswordString(String password) {
			return this;
		}

		public ElevatorBuilder withRPC(Supplier<RPC> rpc) {
			return this;
		}

		public ElevatorBuilder withRuntimePathProviders(RuntimePathProvider... providers) {
			return this;
		}

		public ElevatorBuilder withDevMode(boolean devMode) {
			return this;
		}

		public Elevator build() {
			return new Elevator();
		}
	}

	private Elevator() {
	}
}
