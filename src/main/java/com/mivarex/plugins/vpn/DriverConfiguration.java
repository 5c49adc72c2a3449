/*
 * Defines the Spring beans that give the VPN driver library its system context and its platform
 * service. The context bean wires an elevator for privileged commands, a set of native components
 * and one single-thread scheduled executor. These are created once per bean, and the context hands
 * the same instances back on every call. The platform bean is built from that context and switches
 * on system IP forwarding, if it is off, before it is returned.
 */
package com.mivarex.plugins.vpn;

import com.mivarex.vpn.drivers.lib.NativeComponents;
import com.mivarex.vpn.drivers.lib.PlatformService;
import com.mivarex.vpn.drivers.lib.SystemConfiguration;
import com.mivarex.vpn.drivers.lib.SystemContext;
import com.mivarex.vpn.drivers.lib.VpnAdapter;
import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.RPC;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;
import com.sshtools.liftlib.commands.SystemCommands;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DriverConfiguration {

	static Logger LOG = LoggerFactory.getLogger(DriverConfiguration.class);

	@Bean
	public SystemContext vpnContext() {

		URLClassLoader cl = (URLClassLoader) getClass().getClassLoader();
		// The class loader's URLs are read once here and later turned into library paths for the
		// elevated process.
		List<URL> urls = Arrays.asList(cl.getURLs());

		// Authorization is never repeated, and the password string comes from the vpn.sudo system
		// property.
		var elevator = new Elevator.ElevatorBuilder().
				withReauthorizationPolicy(Elevator.ReauthorizationPolicy.NEVER).
				withPasswordString(System.getProperty("vpn.sudo")).
				withRPC(() -> {
					return RPC.get(cl);
				}).
				withRuntimePathProviders(
					(libraryPaths, modulePaths, systemPaths) -> {
						// Only file URLs from the class loader become library paths for the
						// elevated process, as file system paths rather than percent-encoded ones.
						libraryPaths.addAll(urls.stream().filter(u -> u.getProtocol().equals("file")).map(u -> Path.of(URI.create(u.toString())).toString()).toList());
					}).
				withDevMode(Boolean.getBoolean("jadaptive.development")).
				build();

		var commands = new ElevatableSystemCommands(elevator);
		var nativeComponents = new NativeComponents();
		// With a single thread, work queued through queue() runs one task at a time.
		var queue = Executors.newSingleThreadScheduledExecutor();

		return new SystemContext() {
			

			@Override
			public void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> environment) {
			}

			@Override
			public void alert(String mesg, Object... args) {
				// MessageFormat fills {0}-style placeholders from args, and a single quote in mesg
				// starts a quoted section.
				LOG.error("VPN ALERT: " + MessageFormat.format(mesg, args));
			}

			@Override
			public SystemConfiguration configuration() {
				return SystemConfiguration.defaultConfiguration();
			}

			@Override
			public ScheduledExecutorService queue() {
				return queue;
			}

			@Override
			public SystemCommands commands() {
				return commands;
			}

			@Override
			public NativeComponents nativeComponents() {
				return nativeComponents;
			}
		};
	}

	@Bean
	public PlatformService<?> platform() {
		// Inside a @Configuration class, this call to vpnContext() returns the container's
		// singleton context rather than building a second one.
		var ps = PlatformService.create(getClass().getClassLoader(), vpnContext());
		if(!ps.isIpForwardingEnabledOnSystem()) {
			LOG.info("IP forwarding is required, enabling");
			ps.setIpForwardingEnabledOnSystem(true);
		}
		return ps;
	}
}
