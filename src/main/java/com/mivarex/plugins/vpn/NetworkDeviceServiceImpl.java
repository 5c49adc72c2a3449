/*
 * Acquires, configures and retires VPN network devices for users, keeping each network's VPN
 * adapter peer list and address lease pool in step with the stored devices. Acquisition either
 * reuses the device stored under the client instance (pushing a changed public key to the adapter
 * first) or registers a new one after licence, multiplicity and assignment checks. Adapter changes
 * run as tasks on ctx.queue(); acquisition waits up to a minute for them, while deauthorisation
 * and deletion do not wait. Every path resolves the lease pool and adapter from the NetworkService
 * state of the device's client network. Event listeners registered after construction remove peers
 * when a device is deauthorised or deleted.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.app.AutowiredExtension;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.api.entity.AbstractObject;
import com.jadaptive.api.entity.AbstractUUIDObjectServceImpl;
import com.jadaptive.api.entity.ObjectException;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.events.EventService;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.FeatureGroup;
import com.jadaptive.api.permissions.LicensedFeature;
import com.jadaptive.api.permissions.LicensedFeatures;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.template.DynamicColumnService;
import com.jadaptive.api.template.ObjectTemplate;
import com.jadaptive.api.tenant.FeatureEnablementService;
import com.jadaptive.api.tenant.TenantService;
import com.jadaptive.api.ui.Html;
import com.jadaptive.api.user.User;
import com.mivarex.vpn.drivers.lib.SystemContext;
import com.mivarex.vpn.drivers.lib.VpnConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Two licensed features are declared here, and assertDeviceCount reads them to set how many
 * devices a user may hold.
 */
@Service
@LicensedFeatures({ 
	@LicensedFeature(value=NetworkDeviceServiceImpl.UNLIMITED_DEVICES, group = FeatureGroup.ENTERPRISE),
	@LicensedFeature(value=NetworkDeviceServiceImpl.THREE_DEVICES_PER_USER, group = FeatureGroup.PROFESSIONAL)
})
public class NetworkDeviceServiceImpl extends AbstractUUIDObjectServceImpl<NetworkDevice> implements NetworkDeviceService, DynamicColumnService {

	static Logger LOG = LoggerFactory.getLogger(NetworkDeviceServiceImpl.class);
	
	// The feature names are the keys passed to featureService.isEnabled: the first lifts the limit
	// entirely, and the second raises it from one device per user to three.
	public final static String UNLIMITED_DEVICES = "Unlimited Devices";
	public final static String THREE_DEVICES_PER_USER = "Three Devices per User";
	
	@Autowired
	private NetworkService networkService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private Driver driver;

	@Autowired
	private SystemContext ctx;

	@Autowired
	private EventService eventService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EncryptionService encryptionService;

	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

	// Consulted only by assertDeviceCount.
	@AutowiredExtension
	private FeatureEnablementService featureService;
	
	// Checks client assignment and enablement before any lookup. A device stored under the
	// instance must belong to the same user, or AccessDeniedException is thrown. If no device is
	// found, ObjectNotFoundException sends control to registerNewDevice.
	@Override
	public NetworkDevice aquireDevice(ClientIdentifier identifier, User user,
			Optional<String> privateKey) throws TimeoutException {
		assertAssignmentAndEnabled(identifier.client());
		try {
			// The instance string is used as the device's UUID, so one client instance maps to at
			// most one stored device.
			NetworkDevice existingDevice = getDeviceByInstance(identifier.instance());
			if(!Objects.equals(existingDevice.getUser(), user)) {
				throw new AccessDeniedException();
			}
			
			String oldPubkey = existingDevice.getPublicKey();
			if(!identifier.pubkey().equals(oldPubkey)) {
				LOG.info("Public key for instance {} has changed from '{}' to '{}', de-authorized by client.", identifier.instance(), oldPubkey,
						identifier.pubkey());
				existingDevice.setPublicKey(identifier.pubkey());
				var state = getDeviceNetworkState(existingDevice);
				var pool = state.pool();
				// The pool is keyed by device UUID. A missing lease is replaced by a fresh one
				// keyed by the instance, whose duration of Integer.MAX_VALUE days makes it
				// effectively permanent.
				var lease = pool.get(existingDevice.getUuid());
				if(lease == null) {
					LOG.info("No existing lease for deleted device {}", oldPubkey);
					lease = pool.newLease(identifier.instance(), "client", Duration.ofDays(Integer.MAX_VALUE));
				}
				
				/* Tell the driver about this */
				Future<?> task = ctx.queue().submit(() -> {
					try {					
						var bldr = new VpnConfiguration.Builder();
						// An empty old key means the adapter has no peer for this device, so the
						// new peer is appended. Otherwise the live configuration is copied, the
						// old peer removed, the new one added, and the whole set synced.
						if(oldPubkey.equals(""))  {
							LOG.info("Appending new peer for  {}", existingDevice.getPublicKey());
							state.vpn().adapter().append(bldr.
								addPeers(
									driver.deviceToLocalPeer(existingDevice)
								).
								build()
							);
						}
						else  {
							var cfg = state.vpn().configuration();
							bldr.fromConfiguration(cfg);
							LOG.info("Current configuration has {} peers. Removing {} and adding {}", cfg.peers().size(), oldPubkey, existingDevice.getPublicKey());
							bldr.
								removePeers(oldPubkey).
								addPeers(
									driver.deviceToLocalPeer(existingDevice)
								);
							state.vpn().adapter().sync(bldr.
								build());
						}
					}
					catch(IOException ioe) {
						LOG.error("Failed to update VPN driver configuration.", ioe);
						// Passed on, so the device is not saved with a key the adapter lacks.
						throw new UncheckedIOException(ioe);
					}
				});
				try {
					// The device is saved only after the adapter task finishes within one minute,
					// so a failed or slow update leaves the stored key unchanged.
					task.get(1, TimeUnit.MINUTES);
				}
				catch(TimeoutException toe) {
					// cancel(false) stops a queued task from starting but does not interrupt one
					// already running.
					task.cancel(false);
					throw new IllegalStateException("Timed-out waiting to update drivers with new peer.", toe);
				}
				catch(Exception e) {
					// Covers ExecutionException, which carries the UncheckedIOException thrown
					// inside the task, as well as InterruptedException.
					throw new IllegalStateException("Failed to update drivers with new peer.", e);
				}
				
				deviceDatabase.saveOrUpdate(existingDevice);
			}
			
			// The existing device is counted without asking for another. With a limit of 1, a user
			// holding one device passes, but a user holding two is refused here.
			assertDeviceCount(user, false);
			
			LOG.info("Re-using existing device with pubkey {}", identifier.pubkey());
			return existingDevice;
		}
		catch(ObjectNotFoundException onfe) {
			LOG.info("Registering new device with pubkey {}", identifier.pubkey());
			return registerNewDevice(identifier, user, privateKey);
		}
	}
	
	// Requires a currently authorised device. It removes the device's peer from the adapter
	// asynchronously without waiting, logs errors only, and leaves the lease in the pool.
	private void deauthorizeDevice(NetworkDevice device) {
		if(!device.isAuthorized())
			throw new IllegalStateException("Device object not current authorized");
		var state = getDeviceNetworkState(device);
		var pool = state.pool();
		var lease = pool.get(device.getUuid());
		if(lease == null) {
			LOG.info("No existing lease for deleted device {}", device.getPublicKey());
		}
		else
			ctx.queue().submit(() -> {
				try {
					state.vpn().adapter().sync(new VpnConfiguration.Builder().fromConfiguration(state.vpn().configuration()).removePeers(device.getPublicKey()).build());
				}
				catch(IOException ioe) {
					LOG.error("Failed to update VPN driver configuration.", ioe);
				}
			});
	}

	// Skipped when unlimited devices are licensed. Example: with the three-device feature and 3
	// stored devices, requestingAnother=true gives required 4 > 3 and throws, while false gives 3
	// and passes.
	private void assertDeviceCount(User user, boolean requestingAnother) {
		if(!featureService.isEnabled(UNLIMITED_DEVICES)) {
			var max = featureService.isEnabled(THREE_DEVICES_PER_USER) ? 3 : 1;
			long current = objectDatabase.count(getResourceClass(), SearchField.eq("user.uuid", user.getUuid()));
			var required = requestingAnother ? current + 1 : current;
			if(LOG.isInfoEnabled())
				LOG.info("Asserting user {} network devices required count of {} is not greater than maximum of {}", user.getUsername(),
						required, max);
			if(required > max)
				throw new ObjectException("networkDevices", "error.deviceLimitedReached", max);
		}
	}

	// Builds the client-side configuration text from the device's lease address, computed DNS,
	// up/down hooks and a single remote peer built from the device and its lease. It throws when
	// the device has no lease.
	@Override
	public String generateConfiguration(NetworkDevice device) {
		var state = getDeviceNetworkState(device);
		var pool = state.pool();
		var lease = pool.get(device.getUuid());
		if(lease == null)
			throw new IllegalArgumentException("No lease for device " + device.getPublicKey());
		
		var bldr = new VpnConfiguration.Builder().
			withAddresses(lease.ipAddress().toString()).
			withDns(driver.calculateDns(device)).
			withPreUp(device.getPreUp()).
			withPreDown(device.getPreDown()).
			withPostUp(device.getPostUp()).
			withPostDown(device.getPostDown()).
			withPeers(driver.deviceToRemotePeerBuilder(device, lease).build());
		
		// isNotBlank treats null, empty and whitespace-only keys as absent; the output then omits
		// the private key and carries the public key instead.
		if(StringUtils.isNotBlank(device.getPrivateKey())) {
			bldr.
				withPrivateKey(device.getPrivateKey());
		}
		else {
			bldr.
				withoutPrivateKey().
				withPublicKey(device.getPublicKey());
		}
		return bldr.
			build().
			write();
	}

	@Override
	public NetworkDevice getDeviceByPublicKey(String publicKey) {
		// Looks a device up by its stored public-key field rather than by UUID.
		return objectDatabase.get(NetworkDevice.class, SearchField.eq("publicKey", publicKey));
	}

	@Override
	public NetworkDevice getDeviceByInstance(String instance) {
		return objectDatabase.get(instance, NetworkDevice.class);
	}

	@Override
	public Iterable<NetworkDevice> listDevicesForUser(User user) {
		return deviceDatabase.list(NetworkDevice.class, SearchField.eq("user.uuid", user.getUuid()));
	}


	@Override
	public Iterable<NetworkDevice> listDevicesForClient(NetworkClient client) {
		return deviceDatabase.list(NetworkDevice.class, SearchField.eq("client.uuid", client.getUuid()));
	}

	// Each column reloads the device by the row's UUID. remoteIp reads live VPN information,
	// connected asks NetworkService, and any unrecognised column throws.
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		switch (column) {
		case "user.username":
			return Html.span(getObjectByUUID(obj.getUuid()).getUser().getName());
		case "client":
			var nc = getObjectByUUID(obj.getUuid());
			return Html.a("/app/ui/view/siteClient/" + nc.getClient().getUuid()).html(nc.getClient().getName());
		case "client.network":
			var nc2 = getObjectByUUID(obj.getUuid());
			return Html.a("/app/ui/view/networks/" + nc2.getClient().getNetwork().getUuid())
					.html(nc2.getClient().getNetwork().getName());
		case "remoteIp":
			var device = deviceDatabase.get(obj.getUuid(), NetworkDevice.class);
			try {
				var state = networkService.get(device.getClient().getNetwork());
				if (state == null)
					throw new IOException("Network not active.");
				// There are three fallbacks: "Unknown Peer" when the adapter has no peer for the
				// key, "Unknown" when the peer reports no remote address, and "No address" when
				// that address holds no InetAddress.
				return Html.span(state.vpn().information().peer(device.getPublicKey())
						.map(p -> p.remoteAddress().map(addr -> addr.getAddress() == null ? "No address"
								: addr.getAddress().getHostAddress()).orElse("Unknown"))
						.orElse("Unknown Peer"));
			} catch (IOException e) {
				return Html.span("Failed. " + e.getMessage()).addClass("text-danger");
			}
		case "connected":
			var device2 = deviceDatabase.get(obj.getUuid(), NetworkDevice.class);
			// Success styling marks a connected device, and warning styling marks one that is not
			// connected.
			if (networkService.isConnected(device2))
				return Html.i("fa-solid", "fa-network-wired", "text-success");
			else
				return Html.i("fa-solid", "fa-network-wired", "text-warning");
		default:
			throw new UnsupportedOperationException(column + " is not a known dynamic column!");
		}
	}

	@Override
	protected Class<NetworkDevice> getResourceClass() {
		return NetworkDevice.class;
	}

	// The network comes from the device's client, so the client and its network must be set before
	// this is called. An inactive network throws IllegalArgumentException.
	private NetworkService.InterfaceState getDeviceNetworkState(NetworkDevice device) {
		var nwk = device.getClient().getNetwork();
		var state = networkService.get(nwk);
		if(state == null)
			throw new IllegalArgumentException("No active VPN for network " + nwk.getName());
		return state;
	}

	@PostConstruct
	private void postConstruct() {
		// Registers two NetworkDevice listeners once the bean is built: one for updates that
		// revoke authorisation and one for deletions.
		eventService.eventRegistrations(() -> {
			eventService.updating(NetworkDevice.class, (evt) -> {
				if(!evt.getObject().isAuthorized()) {
					var existing = getDeviceByInstance(evt.getObject().getUuid());
					if(existing.isAuthorized()) {
						// Acts only when an update turns an authorised stored device into an
						// unauthorised one. IllegalArgumentException from an inactive network is
						// swallowed so the update itself goes ahead.
						try {
							deauthorizeDevice(existing);
						}
						catch(IllegalArgumentException iae) {}
					}
				}
			});
			eventService.deleted(NetworkDevice.class, (evt) -> {
				// The network state is resolved on the event thread, so deleting a device whose
				// network is inactive throws here.
				var state = getDeviceNetworkState(evt.getObject());
				var pool = state.pool();
				var lease = pool.get(evt.getObject().getUuid());
				if(lease == null) {
					LOG.info("No existing lease for deleted device {}", evt.getObject().getPublicKey());
				}
				else
					ctx.queue().execute(() -> {
					try {
						state.vpn().adapter().sync(new VpnConfiguration.Builder().fromConfiguration(state.vpn().configuration()).removePeers(evt.getObject().getPublicKey()).build());
					}
					catch(IOException ioe) {
						LOG.error("Failed to update VPN driver configuration.", ioe);
						return;
					}
					finally {
						// The lease goes back to the pool from finally, so the address is freed
						// even when peer removal fails and the catch returns.
						LOG.info("Release deleted device {} address of {} back to pool", lease.identifier(), lease.ipAddress());
						pool.release(lease);
					}
				});
			});
		});
	}

	// Order matters. The limit is checked as if one more device were added, the network state is
	// resolved, multiplicity and assignment are checked, and only then is an address leased. Every
	// failure after leasing releases the lease.
	private NetworkDevice registerNewDevice(ClientIdentifier identifier, User user, Optional<String> privateKey) throws TimeoutException {
		
		assertDeviceCount(user, true);

		NetworkDevice device = new NetworkDevice(identifier);
		device.setUser(user);
		privateKey.ifPresent(device::setPrivateKey);

		var state = getDeviceNetworkState(device);

		/* Can't have multiple sessions with only one account */
		NetworkClient client = identifier.client();
		// DEVICE_PER_USER refuses any second device for the same user. DEVICE_PER_CLIENT refuses
		// any second device on the same client, whoever owns it.
		if (client.getMultiplicity().equals(Multiplicity.DEVICE_PER_USER)
				&& listDevicesForUser(user).iterator().hasNext()) {
			throw new IllegalStateException("This type of client may only have one active session at a time. Please disconnect the existing session before continuing, or wait for it to time-out.\nAlternatively, you may use the web-based user interface to disconnect any existing sessions.\n");
		}
		if (identifier.client().getMultiplicity().equals(Multiplicity.DEVICE_PER_CLIENT)
				&& listDevicesForClient(identifier.client()).iterator().hasNext()) {
			throw new IllegalStateException("This type of client may only have one active session at a time. Please disconnect the existing session before continuing, or wait for it to time-out.\nAlternatively, you may use the web-based user interface to disconnect any existing sessions.\n");
		}

		assertAssignmentAndEnabled(client);

		// The tenant is captured on the calling thread because the task runs on the queue's
		// thread. tenantService.tenant restores it there, and try-with-resources closes it.
		var tenant = getCurrentTenant();
		var pool = state.pool();
		var lease = pool.newLease(identifier.instance(), "client", Duration.ofDays(Integer.MAX_VALUE));
		LOG.info("Leased {} to {}", lease.ipAddress(), lease.identifier());
		
		Future<NetworkDevice> task = null;
		try {
			task = ctx.queue().submit(() -> {

				try(var tenantCtx = tenantService.tenant(tenant)) {
					LOG.info("Updating wireguard configuration now (append) on {} [{}]",
							client.getNetwork().getName(), client.getNetwork().getIface());

					// The address must be set before deviceToLocalPeer builds the peer from the
					// device.
					device.setIpAddress(lease.ipAddress().toString());
					
					var peer = driver.deviceToLocalPeer(device);
					var newConfig = driver.networkToVpnAdapterBuilder(device.getClient().getNetwork()).withPeers(peer).build();

					LOG.info(newConfig.write());

					state.vpn().adapter().append(newConfig);

					// Saved only after the adapter accepts the appended peer, so no stored device
					// exists without an adapter peer from this path.
					saveOrUpdate(device);
					return device;
				}
			});
			return task.get(1, TimeUnit.MINUTES);
		}
		catch(TimeoutException toe) {
			// Cancel without interrupting, as for a changed key, and give the address back.
			task.cancel(false);
			// Timeout can only come from task.get, so task is non-null here.
			pool.release(lease);
			throw toe;
		}
		catch(RuntimeException re) {
			// Includes a rejection by the queue at submit time, before task is assigned.
			pool.release(lease);
			throw re;
		}
		catch( InterruptedException | ExecutionException e) {
			pool.release(lease);
			// ExecutionException wraps failures inside the task, such as an IOException from
			// append or from saving.
			throw new IllegalStateException("Failed to configure VPN with new peer.", e);
		}
	}

	// Assignment is checked first, so an unassigned user is refused even for a disabled client. In
	// MessageFormat, the doubled quotes print a literal quote around the name.
	private void assertAssignmentAndEnabled(NetworkClient client) {
		permissionService.assertAssignment(client);

		if (!client.isEnabled()) {
			throw new IllegalStateException(
					MessageFormat.format("The client type ''{0}'' is not enabled at this time.", client.getName()));
		}
	}

}
