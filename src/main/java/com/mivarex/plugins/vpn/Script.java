/*
 * Stored entity holding four script texts for one target operating system, edited through the
 * framework's generated forms. The form is split into two views ordered by weight, and the table's
 * default column is targetOs.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectView;
import com.jadaptive.api.template.ObjectViewDefinition;
import com.jadaptive.api.template.ObjectViews;
import com.jadaptive.api.template.TableView;

/**
 * Scripts can be created through the framework but not deleted, because deletable is false.
 */
@ObjectDefinition(resourceKey = Script.RESOURCE_KEY, type = ObjectType.OBJECT, creatable = true, deletable = false)
@ObjectViews({
	@ObjectViewDefinition(value = Script.UP_VIEW, weight = 0),
	@ObjectViewDefinition(value = Script.DOWN_VIEW, weight = 100)
})
@TableView(defaultColumns = "targetOs")
public class Script extends AbstractUUIDEntity {

	private static final long serialVersionUID = 2627591573083293407L;

	public static final String RESOURCE_KEY = "script";
	
	public static final String UP_VIEW = "upView";
	public static final String DOWN_VIEW = "downView";
	
	// The field is read-only in the form, so a script stays WINDOWS unless code calls setTargetOs.
	@ObjectField(type = FieldType.ENUM, readOnly = true)
	private OperatingSystem targetOs = OperatingSystem.WINDOWS;

	// preUp and preDown are both placed on UP_VIEW, and postUp and postDown on DOWN_VIEW, so each
	// view groups the fields by their pre or post prefix rather than by up or down.
	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(UP_VIEW)
	private String preUp;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(UP_VIEW)
	private String preDown;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(DOWN_VIEW)
	private String postUp;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(DOWN_VIEW)
	private String postDown;

	// Returns the same key that the ObjectDefinition annotation registers.
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public OperatingSystem getTargetOs() {
		return targetOs;
	}

	public void setTargetOs(OperatingSystem targetOs) {
		this.targetOs = targetOs;
	}

	public String getPreUp() {
		return preUp;
	}

	public void setPreUp(String preUp) {
		this.preUp = preUp;
	}

	public String getPreDown() {
		return preDown;
	}

	public void setPreDown(String preDown) {
		this.preDown = preDown;
	}

	public String getPostUp() {
		return postUp;
	}

	public void setPostUp(String postUp) {
		this.postUp = postUp;
	}

	public String getPostDown() {
		return postDown;
	}

	public void setPostDown(String postDown) {
		this.postDown = postDown;
	}
	
}
