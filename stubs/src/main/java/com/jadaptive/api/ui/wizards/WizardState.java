/* Stand-in for the framework's wizard state, kept in the HTTP session while the wizard runs. */
package com.jadaptive.api.ui.wizards;

import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;

import java.util.HashMap;
import java.util.Map;

public class WizardState {

	private final Map<String, Object> parameters = new HashMap<>();
	private final Map<String, UUIDEntity> objects = new HashMap<>();
	private int step;

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * The object a section of the wizard made for this type.
	 */
	public UUIDEntity getObject(Class<?> type) {
		return objects.get(type.getAnnotation(ObjectDefinition.class).resourceKey());
	}

	/**
	 * The object the given section made.
	 */
	public UUIDEntity getObject(WizardSection section) {
		return objects.get(section.getName());
	}

	public void setObject(String resourceKey, UUIDEntity object) {
		objects.put(resourceKey, object);
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}
}
