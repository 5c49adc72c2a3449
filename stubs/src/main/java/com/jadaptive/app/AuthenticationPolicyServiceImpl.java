/* Host stand-in: the framework's authentication policies, stored as objects. */
package com.jadaptive.app;

import com.jadaptive.api.auth.AuthenticationPolicy;
import com.jadaptive.api.auth.AuthenticationPolicyService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;

import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;

public class AuthenticationPolicyServiceImpl implements AuthenticationPolicyService {

	@Autowired
	private TenantAwareObjectDatabase<AuthenticationPolicy> policyDatabase;

	@Override
	public boolean hasPolicy(String resourceKey) {
		return StreamSupport.stream(policyDatabase.list(AuthenticationPolicy.class).spliterator(), false)
				.anyMatch(p -> p.getResourceKey().equals(resourceKey));
	}

	@Override
	public void saveOrUpdate(AuthenticationPolicy policy) {
		policyDatabase.saveOrUpdate(policy);
	}

	@Override
	public <T extends AuthenticationPolicy> T getDefaultPolicy(Class<T> type) {
		return StreamSupport.stream(policyDatabase.list(AuthenticationPolicy.class).spliterator(), false)
				.filter(type::isInstance).map(type::cast).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName()));
	}
}
