/* Stand-in for the framework's authentication policy service. */
package com.jadaptive.api.auth;

public interface AuthenticationPolicyService {

	/**
	 * Whether a policy with this resource key is stored.
	 */
	boolean hasPolicy(String resourceKey);

	void saveOrUpdate(AuthenticationPolicy policy);

	<T extends AuthenticationPolicy> T getDefaultPolicy(Class<T> type);
}
