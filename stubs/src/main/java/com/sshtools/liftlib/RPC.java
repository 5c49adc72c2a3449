/* Stand-in for the privilege elevation library (liftlib): the remote call channel, never used here. */
package com.sshtools.liftlib;

public final class RPC {

	private final ClassLoader classLoader;

	private RPC(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public static RPC get(ClassLoader classLoader) {
		return new RPC(classLoader);
	}
}
