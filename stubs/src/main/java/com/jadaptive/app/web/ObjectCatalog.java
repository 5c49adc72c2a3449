/* Host stand-in: the plugin's object types (and the branding settings) by resource key, reached through their service bean or the database. */
package com.jadaptive.app.web;

import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.AbstractUUIDObjectServceImpl;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.repository.UUIDObjectService;
import com.jadaptive.api.spring.AbstractSpringPlugin;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectServiceBean;
import com.jadaptive.app.Fields;
import com.jadaptive.plugins.branding.BrandConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ObjectCatalog {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private AbstractSpringPlugin plugin;

	@Autowired
	private TenantAwareObjectDatabase database;

	@Autowired
	private SingletonObjectDatabase singletons;

	private Map<String, Class<? extends UUIDEntity>> types;

	/**
	 * The plugin's class, or the host's branding settings, with this resource key.
	 */
	public synchronized Class<? extends UUIDEntity> type(String resourceKey) {
		if (types == null) {
			types = new HashMap<>(Map.of(BrandConfiguration.RESOURCE_KEY, BrandConfiguration.class));
			var scanner = new ClassPathScanningCandidateComponentProvider(false) {
				@Override
				protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
					return true;
				}
			};
			scanner.setResourceLoader(context);
			scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class));
			for (var definition : scanner.findCandidateComponents(plugin.getClass().getPackageName())) {
				try {
					var type = Class.forName(definition.getBeanClassName(), false, context.getClassLoader());
					types.put(type.getAnnotation(ObjectDefinition.class).resourceKey(), (Class<? extends UUIDEntity>) type);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		var type = types.get(resourceKey);
		if (type == null)
			throw new ObjectNotFoundException("No object type " + resourceKey);
		return type;
	}

	public List<UUIDEntity> list(Class<?> type) {
		if (Fields.isSingleton(type))
			return List.of((UUIDEntity) singletons.getObject(type));
		var service = service(type);
		var result = new ArrayList<UUIDEntity>();
		for (var object : service == null ? database.list(type) : service.allObjects()) {
			if (type.isInstance(object))
				result.add((UUIDEntity) object);
		}
		return result;
	}

	public UUIDEntity get(Class<?> type, String uuid) {
		if (Fields.isSingleton(type))
			return (UUIDEntity) singletons.getObject(type);
		var service = service(type);
		var object = service == null ? database.get(uuid, type) : service.getObjectByUUID(uuid);
		if (!type.isInstance(object))
			throw new ObjectNotFoundException(uuid + " is not a " + type.getSimpleName());
		return (UUIDEntity) object;
	}

	/**
	 * A new object gets its default values, then its service's defaults.
	 */
	public UUIDEntity newObject(Class<?> type) {
		var object = Fields.newObject(type);
		if (service(type) instanceof AbstractUUIDObjectServceImpl service)
			service.setupNew((UUIDEntity) object);
		return (UUIDEntity) object;
	}

	public void save(UUIDEntity object) {
		var service = service(object.getClass());
		if (service == null)
			database.saveOrUpdate(object);
		else
			service.saveOrUpdate(object);
	}

	public void delete(UUIDEntity object) {
		var service = service(object.getClass());
		if (service == null)
			database.delete(object);
		else
			service.deleteObject(object);
	}

	/**
	 * The type's @ObjectServiceBean bean when it is an object service, else null.
	 */
	private UUIDObjectService service(Class<?> type) {
		var serviceBean = Fields.annotation(type, ObjectServiceBean.class);
		if (serviceBean == null)
			return null;
		var bean = context.getBean(serviceBean.bean());
		return bean instanceof UUIDObjectService service ? service : null;
	}
}
