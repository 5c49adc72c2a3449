/* Host stand-in: the framework's users (from the host.users setting), passwords and Everyone role. */
package com.jadaptive.app;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.role.Role;
import com.jadaptive.api.role.RoleService;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.tenant.Tenant;
import com.jadaptive.api.user.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class UserServiceImpl implements AuthenticationService, RoleService {

	private final Map<String, String> passwords = new HashMap<>();
	private final Set<String> administrators = new HashSet<>();
	private final Role everyone = new Role();

	@Autowired
	private TenantAwareObjectDatabase<User> userDatabase;

	/**
	 * Reads host.users: name:password[:admin], comma separated. Nobody is built in.
	 */
	@PostConstruct
	private void setup() {
		everyone.setUuid("everyone");
		everyone.setName("Everyone");
		for (var spec : System.getProperty("host.users", "").split(",")) {
			var parts = spec.trim().split(":");
			if (parts.length < 2)
				continue;
			var user = new User();
			user.setUsername(parts[0]);
			user.setName(parts[0]);
			userDatabase.saveOrUpdate(user);
			passwords.put(parts[0], parts[1]);
			if (parts.length > 2 && parts[2].equals("admin"))
				administrators.add(parts[0]);
		}
	}

	@Override
	public LogonResult logonUser(String username, String password, Tenant tenant, String remoteAddress, String userAgent) {
		if (password == null || !Objects.equals(passwords.get(username), password))
			throw new AccessDeniedException();
		return new LogonResult(Optional.of(new Session(userDatabase.get(User.class, SearchField.eq("username", username)))));
	}

	@Override
	public Role getEveryoneRole() {
		return everyone;
	}

	boolean isAdministrator(User user) {
		return administrators.contains(user.getUsername());
	}
}
