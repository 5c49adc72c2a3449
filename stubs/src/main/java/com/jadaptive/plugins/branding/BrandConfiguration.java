/* Stand-in for the branding plugin's settings. */
package com.jadaptive.plugins.branding;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.SingletonUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;

@ObjectDefinition(resourceKey = BrandConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
public class BrandConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "brandConfiguration";

	/**
	 * A data URI, or blank for the product's logo.
	 */
	@ObjectField(type = FieldType.TEXT)
	private String logo;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
