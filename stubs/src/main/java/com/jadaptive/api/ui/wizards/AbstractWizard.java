/* Stand-in for the framework's wizard base. */
package com.jadaptive.api.ui.wizards;

import com.jadaptive.api.ui.Page;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractWizard {

	@Autowired
	private ApplicationContext applicationContext;

	public abstract String getResourceKey();

	public abstract Page getCompletePage() throws FileNotFoundException;

	protected abstract Class<? extends WizardSection> getSectionClass();

	protected abstract String getStateAttribute();

	public abstract void finish(WizardState state);

	protected abstract WizardSection getStartSection();

	protected abstract Collection<? extends WizardSection> getDefaultSections();

	/**
	 * Host side: the start section, then the section beans and the default sections by weight.
	 */
	public List<WizardSection> getSections() {
		var sections = new ArrayList<WizardSection>(applicationContext.getBeansOfType(getSectionClass()).values());
		sections.addAll(getDefaultSections());
		sections.sort(Comparator.comparingInt(WizardSection::getWeight));
		sections.add(0, getStartSection());
		return sections;
	}

	/**
	 * Host side: the state of this wizard in the session, made on first use.
	 */
	public WizardState getState(HttpSession session) {
		var state = (WizardState) session.getAttribute(getStateAttribute());
		if (state == null) {
			state = new WizardState();
			session.setAttribute(getStateAttribute(), state);
		}
		return state;
	}

	public void clearState(HttpSession session) {
		session.removeAttribute(getStateAttribute());
	}
}
