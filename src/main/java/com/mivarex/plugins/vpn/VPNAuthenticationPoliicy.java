/*
 * Global-scope authentication policy type served by AuthenticationPolicyService, with event
 * templates generated under its resource key. It adds two options on the "factors" view, both
 * defaulting to true: whether the password appears on the first page, and whether a password is
 * required.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.auth.AuthenticationPolicy;
import com.jadaptive.api.auth.AuthenticationPolicyService;
import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.events.GenerateEventTemplates;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ObjectServiceBean;
import com.jadaptive.api.template.ObjectView;

@ObjectDefinition(bundle = "vPNAuthenticationPolicy", resourceKey = VPNAuthenticationPoliicy.RESOURCE_KEY, scope = ObjectScope.GLOBAL, defaultColumn = "name")
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates(VPNAuthenticationPoliicy.RESOURCE_KEY)
public class VPNAuthenticationPoliicy extends AuthenticationPolicy {

	public static final String RESOURCE_KEY = "vPNAuthenticationPolicy";

	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	

	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	@ObjectView("factors")
	Boolean passwordOnFirstPage = Boolean.TRUE;

	@ObjectField(type = FieldType.BOOL, defaultValue = "true")
	@ObjectView("factors")
	Boolean passwordRequired = Boolean.TRUE;

	public Boolean getPasswordOnFirstPage() {
		return passwordOnFirstPage;
	}

	public void setPasswordOnFirstPage(Boolean passwordOnFirstPage) {
		this.passwordOnFirstPage = passwordOnFirstPage;
	}

	/**
	 * Fixed at true. No field of this policy can turn the session requirement off.
	 */
	public boolean isSessionRequired() {
		return true;
	}

	public Boolean getPasswordRequired() {
		return passwordRequired;
	}

	/**
	 * Takes a primitive boolean, so null cannot be stored through this setter, while
	 * setPasswordOnFirstPage accepts a null Boolean.
	 */
	public void setPasswordRequired(boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}
	
	

}
