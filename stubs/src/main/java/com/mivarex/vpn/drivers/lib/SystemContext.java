/* Stand-in for the VPN driver library: the context a driver runs in (scripts, alerts, queue, commands). */
package com.mivarex.vpn.drivers.lib;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import com.sshtools.liftlib.commands.SystemCommands;

public interface SystemContext {

	void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> environment);

	void alert(String mesg, Object... args);

	SystemConfiguration configuration();

	ScheduledExecutorService queue();

	SystemCommands commands();

	NativeComponents nativeComponents();
}
