/* Host stand-in: the framework's wizard runner (sections by weight, object forms, review, finish). */
package com.jadaptive.app.web;

import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.setup.ObjectSection;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.ui.wizards.AbstractWizard;
import com.jadaptive.api.ui.wizards.WizardSection;
import com.jadaptive.api.ui.wizards.WizardState;
import com.jadaptive.app.Fields;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * One step a section, then a review step. An object section's form has an input per field, with
 * the field name as its id.
 */
@Controller
public class WizardController {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private Pages pages;

	@Autowired
	private ObjectCatalog catalog;

	@GetMapping("/app/ui/wizards/{resourceKey}")
	public void show(@PathVariable String resourceKey, HttpServletRequest request, HttpServletResponse response) throws IOException {
		pages.loginNeeded(request);
		var wizard = wizard(resourceKey);
		render(wizard, wizard.getState(request.getSession()), null, response);
	}

	/**
	 * Back, next (checking each posted field against its validators, binding it, then validating
	 * an object section's form) or finish.
	 */
	@PostMapping("/app/ui/wizards/{resourceKey}")
	public void step(@PathVariable String resourceKey, @RequestParam String action, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		pages.loginNeeded(request);
		var wizard = wizard(resourceKey);
		var state = wizard.getState(request.getSession());
		var sections = wizard.getSections();
		try {
			if (action.equals("back")) {
				state.setStep(Math.max(0, state.getStep() - 1));
			} else if (action.equals("finish") && state.getStep() == sections.size()) {
				for (var section : sections)
					section.finish(state);
				wizard.finish(state);
				wizard.clearState(request.getSession());
				response.sendRedirect("/app/ui/" + wizard.getCompletePage().getUri());
				return;
			} else if (state.getStep() < sections.size()) {
				if (sections.get(state.getStep()) instanceof ObjectSection section) {
					var object = object(section, state);
					for (var field : Fields.objectFields(object.getClass())) {
						var text = request.getParameter(field.getName());
						if (text != null) {
							Fields.check(field, text);
							Fields.setText(object, field, text);
						}
					}
					section.validate(object, state);
					state.setObject(section.getName(), object);
				}
				state.setStep(state.getStep() + 1);
			}
		} catch (RuntimeException e) {
			render(wizard, state, Objects.toString(e.getMessage(), e.getClass().getName()), response);
			return;
		}
		response.sendRedirect("/app/ui/wizards/" + resourceKey);
	}

	private void render(AbstractWizard wizard, WizardState state, String error, HttpServletResponse response) throws IOException {
		var sections = wizard.getSections();
		var document = pages.shell(wizard.getResourceKey());
		var form = document.body().appendElement("form").attr("method", "post").attr("action", "/app/ui/wizards/" + wizard.getResourceKey());
		if (error != null)
			form.appendElement("div").addClass("alert alert-danger").attr("id", "wizardError").text(error);
		var content = form.appendElement("div").attr("id", "wizardContent");
		if (state.getStep() < sections.size()) {
			var section = sections.get(state.getStep());
			content.appendElement("h2").attr("jad:bundle", section.getBundle()).attr("jad:i18n", section.getName() + ".name");
			section.beforeProcess(document, state);
			if (section instanceof ObjectSection objectSection) {
				var object = object(objectSection, state);
				for (var field : Fields.objectFields(object.getClass())) {
					if (field.getAnnotation(ObjectField.class).hidden())
						continue;
					var row = content.appendElement("div").addClass("mb-3").attr("jad:bundle", section.getBundle());
					row.appendElement("label").attr("for", field.getName()).attr("jad:i18n", field.getName() + ".name");
					row.appendElement("input").attr("id", field.getName()).attr("name", field.getName())
							.val(Objects.toString(Fields.get(object, field), ""));
				}
			} else {
				var template = pages.resource(wizard.getClass(), section.getTemplate());
				if (template != null)
					content.append(template.body().html());
			}
			section.afterProcess(document, state);
			if (state.getStep() > 0)
				form.appendElement("button").attr("name", "action").attr("value", "back").text("Back");
			form.appendElement("button").attr("name", "action").attr("value", "next").attr("id", "next").text("Next");
		} else {
			review(content, sections, state);
			for (var section : sections)
				section.processReview(document, state);
			form.appendElement("button").attr("name", "action").attr("value", "back").text("Back");
			form.appendElement("button").attr("name", "action").attr("value", "finish").attr("id", "finish").text("Finish");
		}
		pages.write(document, response);
	}

	/**
	 * A row per field of each object section's object: class summary-row-&lt;field&gt;, value cell
	 * id summary-value-&lt;field&gt;. Hidden fields are listed only when summarised.
	 */
	private void review(Element content, Iterable<WizardSection> sections, WizardState state) {
		var table = content.appendElement("table").attr("id", "summary");
		for (var section : sections) {
			var object = section instanceof ObjectSection ? state.getObject(section) : null;
			if (object == null)
				continue;
			for (var field : Fields.objectFields(object.getClass())) {
				var definition = field.getAnnotation(ObjectField.class);
				if (definition.hidden() && !definition.summarise())
					continue;
				var row = table.appendElement("tr").addClass("summary-row-" + field.getName()).attr("jad:bundle", section.getBundle());
				row.appendElement("td").attr("jad:i18n", field.getName() + ".name");
				row.appendElement("td").attr("id", "summary-value-" + field.getName()).text(Objects.toString(Fields.get(object, field), ""));
			}
		}
	}

	private UUIDEntity object(ObjectSection section, WizardState state) {
		var object = state.getObject(section);
		return object == null ? (UUIDEntity) Fields.newObject(catalog.type(section.getName())) : object;
	}

	private AbstractWizard wizard(String resourceKey) {
		return context.getBeansOfType(AbstractWizard.class).values().stream().filter(w -> w.getResourceKey().equals(resourceKey))
				.findFirst().orElseThrow(() -> new ObjectNotFoundException("No wizard " + resourceKey));
	}

}
