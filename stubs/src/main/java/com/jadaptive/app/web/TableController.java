/* Host stand-in: the framework's object tables. */
package com.jadaptive.app.web;

import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.template.DynamicColumn;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectTemplate;
import com.jadaptive.api.template.TableAction;
import com.jadaptive.api.template.TableView;
import com.jadaptive.app.Fields;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@Controller
public class TableController {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private Pages pages;

	@Autowired
	private ObjectCatalog catalog;

	/**
	 * The @TableView default columns (else the name), a computed column from its service, and the
	 * @TableAction link of each row.
	 */
	@GetMapping("/app/ui/table/{resourceKey}")
	public void table(@PathVariable String resourceKey, HttpServletRequest request, HttpServletResponse response) throws IOException {
		pages.loginNeeded(request);
		var type = catalog.type(resourceKey);
		var view = Fields.annotation(type, TableView.class);
		var columns = view == null ? new String[] { "name" } : view.defaultColumns();
		var action = Fields.annotation(type, TableAction.class);
		var document = pages.shell(resourceKey);
		var bundle = Fields.annotation(type, ObjectDefinition.class).bundle();
		var table = document.body().appendElement("table").addClass("table").attr("id", resourceKey)
				.attr("jad:bundle", bundle.isEmpty() ? resourceKey : bundle);
		var head = table.appendElement("thead").appendElement("tr");
		for (var column : columns)
			head.appendElement("th").text(column);
		var body = table.appendElement("tbody");
		for (var object : catalog.list(type)) {
			var row = body.appendElement("tr").attr("id", object.getUuid());
			for (var column : columns) {
				var cell = row.appendElement("td").attr("data-column", column);
				var dynamic = dynamicColumn(view, column);
				if (dynamic == null) {
					var value = Fields.property(object, column);
					cell.text(value instanceof NamedUUIDEntity named ? named.getName() : Objects.toString(value, ""));
				} else {
					var element = context.getBean(dynamic.service()).renderColumn(column, object::getUuid, new ObjectTemplate());
					if (element != null)
						cell.appendChild(element);
				}
			}
			if (action != null)
				row.appendElement("td").addClass("actions").appendElement("a").attr("href", action.url().replace("{uuid}", object.getUuid()))
						.attr("jad:bundle", action.bundle()).appendElement("i").addClass("fa-solid " + action.icon()).parent()
						.appendElement("span").attr("jad:i18n", action.resourceKey() + ".name");
		}
		pages.write(document, response);
	}

	private static DynamicColumn dynamicColumn(TableView view, String column) {
		if (view != null) {
			for (var dynamic : view.otherColumns()) {
				if (dynamic.resourceKey().equals(column))
					return dynamic;
			}
		}
		return null;
	}
}
