/* Stand-in for the framework's computed table column service. */
package com.jadaptive.api.template;

import com.jadaptive.api.entity.AbstractObject;

import org.jsoup.nodes.Element;

public interface DynamicColumnService {

	Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate);
}
