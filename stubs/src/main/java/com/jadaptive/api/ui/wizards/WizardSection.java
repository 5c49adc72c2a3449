/* Stand-in for the framework's wizard step. */
package com.jadaptive.api.ui.wizards;

import org.jsoup.nodes.Document;

public abstract class WizardSection {

	private final String bundle;
	private final String name;
	private final String template;
	private final int weight;

	/**
	 * A null name or template means one after the class: its simple name, and
	 * &lt;SimpleClassName&gt;.html beside it.
	 */
	protected WizardSection(String bundle, String name, String template, int weight) {
		this.bundle = bundle;
		this.name = name;
		this.template = template;
		this.weight = weight;
	}

	public String getBundle() {
		return bundle;
	}

	public String getName() {
		return name == null ? getClass().getSimpleName() : name;
	}

	public String getTemplate() {
		return template == null ? "/" + getClass().getName().replace('.', '/') + ".html" : template;
	}

	public int getWeight() {
		return weight;
	}

	public void beforeProcess(Document document, WizardState state) {
	}

	public void afterProcess(Document document, WizardState state) {
	}

	/**
	 * Called on the review step, after the host has listed the objects' fields.
	 */
	public void processReview(Document document, WizardState state) {
	}

	public void finish(WizardState state) {
	}
}
