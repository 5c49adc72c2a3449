/* Stand-in for the framework's Spring plugin base: the plugin's web context, a child of the host's. */
package com.jadaptive.api.spring;

import com.jadaptive.api.app.AutowiredExtension;
import com.jadaptive.app.HostPluginManager;
import com.jadaptive.app.web.HostWebConfiguration;

import java.util.Set;

import org.pf4j.Extension;
import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.web.context.support.GenericWebApplicationContext;

public abstract class AbstractSpringPlugin extends Plugin {

	private GenericWebApplicationContext context;

	protected AbstractSpringPlugin(PluginWrapper wrapper) {
		super(wrapper);
	}

	/**
	 * Scans the plugin's package for Spring stereotypes and PF4J extensions, adds the host's MVC
	 * configuration and hands the started context to the host.
	 */
	@Override
	public void start() {
		var manager = (HostPluginManager) getWrapper().getPluginManager();
		context = new GenericWebApplicationContext(manager.getServletContext());
		context.setParent(manager.getHostContext());
		context.setClassLoader(getWrapper().getPluginClassLoader());
		var injector = new AutowiredAnnotationBeanPostProcessor();
		injector.setAutowiredAnnotationTypes(Set.of(Autowired.class, Value.class, AutowiredExtension.class));
		context.registerBean(AnnotationConfigUtils.AUTOWIRED_ANNOTATION_PROCESSOR_BEAN_NAME, AutowiredAnnotationBeanPostProcessor.class, () -> injector);
		context.registerBean(AbstractSpringPlugin.class, () -> this);
		var scanner = new ClassPathBeanDefinitionScanner(context);
		scanner.addIncludeFilter(new AnnotationTypeFilter(Extension.class));
		scanner.scan(getClass().getPackageName());
		new AnnotatedBeanDefinitionReader(context).register(HostWebConfiguration.class);
		context.refresh();
		manager.started(context);
	}

	@Override
	public void stop() {
		((HostPluginManager) getWrapper().getPluginManager()).stopped();
		context.close();
	}
}
