/*
 * Defines the operations on network devices: lookup by public key or instance, listing by user or
 * client, building a device's configuration, acquiring a device, and drawing dynamic table
 * columns.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.entity.AbstractUUIDObjectService;
import com.jadaptive.api.template.DynamicColumnService;
import com.jadaptive.api.user.User;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface NetworkDeviceService extends AbstractUUIDObjectService<NetworkDevice>, DynamicColumnService{

	NetworkDevice getDeviceByPublicKey(String publicKey);

	NetworkDevice getDeviceByInstance(String identifier);

	String generateConfiguration(NetworkDevice device);

	/**
	 * Declares interrupt, execution and timeout exceptions, so callers must handle a wait that is
	 * cut short, fails or runs out.
	 */
	NetworkDevice aquireDevice(ClientIdentifier id, User user, Optional<String> privateKey)
			throws InterruptedException, ExecutionException, TimeoutException;

	Iterable<NetworkDevice> listDevicesForUser(User user);

	Iterable<NetworkDevice> listDevicesForClient(NetworkClient client);

}
