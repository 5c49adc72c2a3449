/* Host stand-in: PF4J's plugin manager for the example host, loading plugins in PF4J's development layout. */
package com.jadaptive.app;

import com.jadaptive.api.app.StartupAware;
import com.jadaptive.api.tenant.TenantAware;

import javax.servlet.ServletContext;

import org.pf4j.DefaultPluginManager;
import org.pf4j.RuntimeMode;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class HostPluginManager extends DefaultPluginManager {

	private final ApplicationContext hostContext;
	private final HostServlet servlet;
	private volatile ClassLoader pluginClassLoader;

	HostPluginManager(ApplicationContext hostContext, HostServlet servlet) {
		this.hostContext = hostContext;
		this.servlet = servlet;
	}

	/**
	 * A plugin directory holds plugin.properties, target/classes and target/lib.
	 */
	@Override
	public RuntimeMode getRuntimeMode() {
		// Always development, unlike PF4J, which reads the pf4j.mode system property and defaults
		// to deployment.
		return RuntimeMode.DEVELOPMENT;
	}

	public ApplicationContext getHostContext() {
		return hostContext;
	}

	public ServletContext getServletContext() {
		return servlet.getServletContext();
	}

	/**
	 * The started plugin's class loader, else the host's.
	 */
	public ClassLoader getPluginClassLoader() {
		var loader = pluginClassLoader;
		return loader == null ? getClass().getClassLoader() : loader;
	}

	/**
	 * Initialises the plugin's tenant-aware beans, then its start-up beans, then serves its context.
	 */
	public void started(GenericWebApplicationContext context) {
		pluginClassLoader = context.getClassLoader();
		context.getBeansOfType(TenantAware.class).values().forEach(bean -> bean.initializeSystem(true));
		context.getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
		servlet.serve(context);
	}

	/**
	 * Stops serving the plugin and drops the event handlers it registered.
	 */
	public void stopped() {
		servlet.serve(null);
		hostContext.getBean(EventServiceImpl.class).clear();
	}
}
