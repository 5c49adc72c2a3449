/* Stand-in for the privilege elevation library (liftlib): the remote call channel, never used here. */
package com.sshtools.liftlib;

public final class RPC {

	public static RPC get(ClassLoader classLoader) {
		return new RPC();
	}

	private RPC() {
	}
}
