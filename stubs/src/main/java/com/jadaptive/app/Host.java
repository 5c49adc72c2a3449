/* The example host: a plain stand-in for the framework's application that loads the plugin and serves it. */
package com.jadaptive.app;

import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.session.SessionUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.pf4j.PluginState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Settings are system properties: host.port (0 for any free port), host.users
 * (name:password[:admin], comma separated), host.plugin (the plugin's directory), webip.url and
 * jaul.updates.
 */
public class Host implements AutoCloseable {

	static Logger LOG = LoggerFactory.getLogger(Host.class);

	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
	private final Tomcat tomcat = new Tomcat();
	private final HostPluginManager pluginManager;
	private final String pluginId;

	public static void main(String[] args) throws Exception {
		var host = new Host(Path.of(System.getProperty("host.plugin", "plugin")), Integer.getInteger("host.port", 8080));
		LOG.info("Serving on http://localhost:{}/app/ui/dashboard", host.getPort());
		host.tomcat.getServer().await();
	}

	public Host(Path plugin, int port) throws IOException, LifecycleException {
		context.register(ObjectDatabaseImpl.class, EventServiceImpl.class, TenantServiceImpl.class, UserServiceImpl.class,
				PermissionServiceImpl.class, AuthenticationPolicyServiceImpl.class, I18nServiceImpl.class, LicenseStandIn.class,
				JaulServiceImpl.class, OAuth2TokenServiceImpl.class, SessionUtils.class);
		context.registerBean(EncryptionService.class, () -> new EncryptionService() {
		});
		var servlet = new HostServlet();
		pluginManager = new HostPluginManager(context, servlet);
		context.registerBean(HostPluginManager.class, () -> pluginManager);
		context.refresh();

		tomcat.setBaseDir(Files.createTempDirectory("host").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		var web = tomcat.addContext("", null);
		Tomcat.addServlet(web, "host", servlet).setLoadOnStartup(1);
		web.addServletMappingDecoded("/", "host");
		var filter = new FilterDef();
		filter.setFilterName("host");
		filter.setFilter(new HostFilter(context.getBean(PermissionService.class)));
		web.addFilterDef(filter);
		var filterMap = new FilterMap();
		filterMap.setFilterName("host");
		filterMap.addURLPattern("/*");
		web.addFilterMap(filterMap);
		tomcat.start();

		pluginId = pluginManager.loadPlugin(plugin.toAbsolutePath());
		startPlugin();
	}

	public int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	public void stopPlugin() {
		pluginManager.stopPlugin(pluginId);
	}

	public void startPlugin() {
		if (pluginManager.startPlugin(pluginId) != PluginState.STARTED)
			throw new IllegalStateException("The plugin did not start.", pluginManager.getPlugin(pluginId).getFailedException());
	}

	@Override
	public void close() throws LifecycleException {
		pluginManager.stopPlugins();
		tomcat.stop();
		tomcat.destroy();
		context.close();
	}
}
