/* Stand-in for the framework's wizard step that shows a form for one kind of object. */
package com.jadaptive.api.setup;

import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.ui.wizards.WizardState;

public class ObjectSection extends SetupSection {

	/**
	 * The form is for the class whose definition has this resource key.
	 */
	protected ObjectSection(String resourceKey, int weight) {
		super(resourceKey, resourceKey, null, weight);
	}

	/**
	 * Throws when the posted object may not be used; the message is shown.
	 */
	protected void onValidate(UUIDEntity object, WizardState state) {
	}

	/**
	 * Host side.
	 */
	public final void validate(UUIDEntity object, WizardState state) {
		onValidate(object, state);
	}
}
