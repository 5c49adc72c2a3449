/* Stand-in for the framework's setup wizard step. */
package com.jadaptive.api.setup;

import com.jadaptive.api.ui.wizards.WizardSection;

public class SetupSection extends WizardSection {

	public SetupSection(String bundle, String name, String template, int weight) {
		super(bundle, name, template, weight);
	}

	/**
	 * Named after the class, with its template beside it when there is one.
	 */
	protected SetupSection(String bundle, int weight) {
		super(bundle, null, null, weight);
	}
}
