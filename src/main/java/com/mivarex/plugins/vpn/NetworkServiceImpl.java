/*
 * Runs the VPN interface for each stored network. It starts and stops interfaces through the
 * driver and keeps each running network's VPN handle and IP address pool in one synchronized map,
 * which every other method reads. At application startup it first adopts interfaces that are
 * already up and match a network, then starts any enabled network that is still inactive. After
 * that it registers create, update and delete listeners that start or stop interfaces. Last, it
 * schedules a periodic scan that de-authorizes non-permanent devices whose handshakes lapse and
 * removes peers that have no matching device.
 */
package com.mivarex.plugins.vpn;

import com.github.jgonian.ipmath.AbstractIpRange;
import com.jadaptive.api.app.StartupAware;
import com.jadaptive.api.auth.AuthenticationPolicyService;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.AbstractObject;
import com.jadaptive.api.entity.AbstractUUIDObjectServceImpl;
import com.jadaptive.api.events.EventService;
import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.role.RoleService;
import com.jadaptive.api.template.DynamicColumnService;
import com.jadaptive.api.template.ObjectTemplate;
import com.jadaptive.api.tenant.Tenant;
import com.jadaptive.api.tenant.TenantAware;
import com.jadaptive.api.tenant.TenantService;
import com.jadaptive.api.ui.Html;
import com.mivarex.plugins.vpn.events.NetworkStartedEvent;
import com.mivarex.plugins.vpn.events.NetworkStoppedEvent;
import com.mivarex.plugins.vpn.ip.IpAddressPool;
import com.mivarex.plugins.vpn.ip.IpUtils;
import com.mivarex.vpn.drivers.lib.PlatformService;
import com.mivarex.vpn.drivers.lib.SystemContext;
import com.mivarex.vpn.drivers.lib.Vpn;
import com.mivarex.vpn.drivers.lib.VpnAdapter;
import com.mivarex.vpn.drivers.lib.VpnAdapterConfiguration;
import com.mivarex.vpn.drivers.lib.VpnAddress;
import com.mivarex.vpn.drivers.lib.VpnConfiguration;
import com.mivarex.vpn.drivers.lib.VpnPeerInformation;
import com.mivarex.vpn.drivers.lib.util.Keys;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkServiceImpl extends AbstractUUIDObjectServceImpl<Network> implements NetworkService, TenantAware,
		DynamicColumnService, StartupAware {

	/**
	 * Lease owner tag passed with every lease this class takes from a network's address pool.
	 */
	public static final String CLIENT_ADDRESS = "client";

	/**
	 * Integer.MAX_VALUE days, so leases taken here do not lapse while the network runs.
	 */
	private static final Duration DEFAULT_LEASE_LENGTH = Duration.ofDays(Integer.MAX_VALUE);

	static Logger LOG = LoggerFactory.getLogger(NetworkServiceImpl.class);

	@Autowired
	private Driver driver;

	@Autowired
	private EventService eventService;

	@Autowired
	private RoleService roleService;

	@Autowired
	private TenantAwareObjectDatabase<NetworkClient> clientDatabase;

	@Autowired
	private TenantAwareObjectDatabase<NetworkDevice> deviceDatabase;

	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SystemContext ctx;

	@Autowired
	private GlobalVPNService globalVPNService;

	@Autowired
	private I18nService i18nService;

	@Autowired
	private PlatformService<? extends VpnAddress> platformService;

	@Autowired
	private AuthenticationPolicyService policyService;

	/**
	 * Running networks keyed by Network, so lookups depend on Network's equals and hashCode. An
	 * entry is added only after the interface opens, and stopNetwork removes it before closing.
	 */
	private final Map<Network, InterfaceState> networksToState = Collections.synchronizedMap(new HashMap<>());

	public InterfaceState get(Network nwk) {
		// Returns null when the network is not running.
		return networksToState.get(nwk);
	}

	@Override
	public void initializeSystem(boolean newSchema) {
		initializeTenant(tenantService.getSystemTenant(), newSchema);
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// Creates the system VPN client policy only when none exists under this key, so repeated
		// startup or tenant initialization adds no duplicate. Everyone gets the policy.
		if(!policyService.hasPolicy("vPNAuthenticationPolicy")) {
			VPNAuthenticationPoliicy policy = new VPNAuthenticationPoliicy();
			policy.setName("VPN Client Policy");
			policy.setPasswordOnFirstPage(true);
			policy.setPasswordRequired(true);
			policy.setSystem(true);
			policy.setRoles(Arrays.asList(roleService.getEveryoneRole()));
			policyService.saveOrUpdate(policy);
		}
	}

	@Override
	public boolean isActive(Network network) {
		// A network counts as active only if it has a state entry and its VPN reports started. A
		// recorded but closed VPN still reads as inactive.
		InterfaceState state = networksToState.get(network);
		if(Objects.nonNull(state)) {
			return state.vpn().started();
		}
		else
			return false;
	}

	@Override
	public void onApplicationStartup() {
		// Interfaces are reconciled before any fresh start: each network scans every platform
		// adapter, and the isActive check below then skips networks that were adopted.
		networkDatabase.list(Network.class).forEach(net -> {
			/* First, find out if we already have some wireguard interfaces active. These were
			 * from a previous run.
			 */
			var adapters = platformService.adapters();
			for(var adapter : adapters) {
				try {
					var ifaceName = adapter.information().interfaceName();
					// Adapters are matched to this network by interface name first and by public
					// key second. The equality check means only the network currently being
					// iterated adopts the adapter.
					networkDatabase.getOr(Network.class, SearchField.eq("iface", ifaceName)).ifPresentOrElse((n) -> {
						if(!n.equals(net))
							return;
						LOG.info("Interface with name '{}' already active.", adapter.information().interfaceName());
						existingInterface(net, adapter);

					}, () -> {
						var pubkey = adapter.configuration().publicKey();
						networkDatabase.getOr(Network.class, SearchField.eq("publicKey", pubkey)).ifPresentOrElse((nw) -> {
							if(!nw.equals(net))
								return;
							LOG.info("Interface with name '{}' and public key '{}' already active.", ifaceName, pubkey);
							existingInterface(net, adapter);
						}, () -> {
							LOG.info("No known interface with name '{}' or public key '{}', likely externally configured wireguard interface.", ifaceName, pubkey);				
						});
					});
				}
				catch(Exception e) {
					// Failures are caught per adapter, so one bad adapter does not stop the others
					// or the later start attempt.
					LOG.error("Failed to synchronize wireguard state with internal state.", e);
				}
			}
			// Start failures here are logged rather than thrown, so one broken network does not
			// block startup of the rest.
			if(net.isEnabled()) {
				if(!isActive(net)) {
					try {
						startNetwork(net);
					} catch (Exception e) {
						LOG.error("Failed to start network.", e);
					}
				}
			}
		});
		
		eventService.created(Network.class, event -> {
			/* Create a default MivaRex VPN client for the new network */
			var client = new MivaRexNetworkClient();
			client.setEnabled(true);
			client.setName("MivaRex Client for " + event.getObject().getName());
			client.setNetwork(event.getObject());
			client.setRoles(Arrays.asList(roleService.getEveryoneRole()));
			clientDatabase.saveOrUpdate(client);
			
			/* Start the server if it is enabled */
			if(event.getObject().isEnabled()) {
				try {
					startNetwork(event.getObject());
				} catch (IOException e) {
					// Listener lambdas cannot throw checked exceptions, so I/O failures are
					// wrapped.
					throw new UncheckedIOException(e);
				}
			}
		});
		eventService.updated(Network.class, event -> {
			/* Start or stop the interface depending on new/old enabled state */
			var network = event.getObject(); 
			try {
				// Acts only on transitions. An edit to a network that is running and still enabled
				// leaves the live interface as it is.
				if(!isActive(network)) {
					if(network.isEnabled())
						startNetwork(network);
				}
				else {
					if(!network.isEnabled())
						stopNetwork(network);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		eventService.deleted(Network.class, event -> {
			// Only a running network is stopped; stopNetwork throws for an inactive one.
			if(isActive(event.getObject())) {
				try {
					stopNetwork(event.getObject());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		});
		
		// Registered after startup reconciliation so the first scan sees adopted interfaces.
		monitorForInactivity();
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// Each cell re-fetches the network by UUID rather than using the row object.
		switch(column) {
		case "pool":
			return Html.span(getObjectByUUID(obj.getUuid()).getPoolRange());
		case "running":
			var network = getObjectByUUID(obj.getUuid());
			if(isActive(network))
				return Html.i("fa-solid", "fa-network-wired", "text-success");
			else
				return Html.i("fa-solid", "fa-network-wired", "text-danger");
		default:
			throw new UnsupportedOperationException(column + " is not a known dynamic column!");
		}
	}

	@Override
	public Collection<InterfaceState> states() {
		// Returns the live map view, not a snapshot.
		return networksToState.values();
	}

	@Override
	public Network byPort(int port) {
		// Looks the network up by its bind port through the inherited object database.
		return objectDatabase.get(Network.class, SearchField.eq("bindPort", port));
	}

	@Override
	public void startNetwork(final Network network) throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Starting network {}", network.getName());
		}
		var bldr = driver.networkToVpnAdapterBuilder(network);
		// buildPool throws IllegalArgumentException on a range overlap before any lease or peer
		// work is done.
		var pool = buildPool(network);
		
		/* Leases are tracked here. Each device either has its existing address
		 * renewed in the pool, or is given a new lease, and authorized
		 * devices are added as peers of the interface.
		 */
		for(var dev : allDevicesForNetwork(network)) {
			if(StringUtils.isNotBlank(dev.getIpAddress()) && pool.get(dev.getUuid()) == null) {
				LOG.info("  Renewing lease for {} to {}", dev.getIpAddress(), dev.getUuid());
				pool.renewLease(dev.getIpAddress(), dev.getUuid(), CLIENT_ADDRESS, DEFAULT_LEASE_LENGTH);
			}
			else {
				LOG.info("  New lease for {} to {}", dev.getIpAddress(), dev.getUuid());
				var lease = pool.newLease(dev.getUuid(), CLIENT_ADDRESS, DEFAULT_LEASE_LENGTH);
				dev.setIpAddress(lease.ipAddress().toString());
				deviceDatabase.saveOrUpdate(dev);
			}
			
			/* Only add active peers */
			if(!dev.isAuthorized()) {
				LOG.info("  {} is de-authorized, not adding to current peers", dev.getUuid());
			}
			else
				bldr.addPeers(driver.deviceToLocalPeer(dev));
		}

		var adapter = bldr.build();
		var vpn = driver.networkToVpn(network, adapter);
		var tenant = getCurrentTenant();
		try {
			// Opening runs on the system queue inside the caller's tenant context, and the caller
			// waits up to one minute. A timeout lands in the generic catch and becomes an
			// IllegalStateException.
			ctx.queue().submit(() -> {
				try(var tenantCtx = tenantService.tenant(tenant)) {
					try {
						vpn.open();
					} catch (IOException ioe) {
						throw new UncheckedIOException(ioe);
					}
					try {
						// The network's NAT flag is applied after open. Platforms without NAT
						// support only log a warning, and the start still succeeds.
						vpn.adapter().setNat(network.isNat());
						LOG.info("NAT enabled on {}", network.getName());
					} catch (UnsupportedOperationException uoe) {
						LOG.warn("NAT was requested on {} but this platform does not support it.", network.getName());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					// State is recorded only after open and NAT succeed, so a failed start leaves
					// isActive false.
					networksToState.put(network, new InterfaceState(vpn, pool));
				}
			}).get(1, TimeUnit.MINUTES);
			// The started event is published on success and on every failure path, where it
			// carries the cause.
			eventService.publishEvent(new NetworkStartedEvent(network));
		} catch (ExecutionException ee) {
			eventService.publishEvent(new NetworkStartedEvent(network, ee.getCause()));
			// A cause that is an IOException is rethrown unchanged; any other cause is wrapped.
			if (ee.getCause() instanceof IOException)
				throw (IOException) ee.getCause();
			else
				throw new IllegalStateException("Failed to start network.", ee);

		} catch (Exception ee) {
			eventService.publishEvent(new NetworkStartedEvent(network, ee));
			throw new IllegalStateException("Failed to start network.", ee);
		}
	}

	@Override
	public void stopNetwork(Network network) throws IOException {
		if (LOG.isInfoEnabled()) {
			LOG.info("Stopping network {}", network.getName());
		}
		var state = networksToState.get(network);
		var tenant = getCurrentTenant();
		if(Objects.nonNull(state)) {
			try {
			/* TODO: Kill all leases in IP pool? */
			networksToState.remove(network);
			// A VPN that is not started is only dropped from the map, and no stopped event is
			// published.
			if (state.vpn().started()) {
				ctx.queue().submit(() -> {
					try {
						try(var tenantCtx = tenantService.tenant(tenant)) {

							state.vpn().close();
						}
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}).get(1, TimeUnit.MINUTES);
				eventService.publishEvent(new NetworkStoppedEvent(network));
			}
			} catch (ExecutionException ee) {
				eventService.publishEvent(new NetworkStoppedEvent(network, ee.getCause()));
				if (ee.getCause() instanceof IOException)
					throw (IOException) ee.getCause();
				else
					throw new IllegalStateException("Failed to stop network.", ee);
			} catch (Exception ee) {
				eventService.publishEvent(new NetworkStoppedEvent(network, ee));
				throw new IllegalStateException("Failed to stop network.", ee);
			}
		}
		else {
			// Stopping a network with no state entry is an error rather than a no-op.
			throw new IllegalStateException(MessageFormat.format("{0} is not active.", network.getName()));
		}
	}

	@Override
	public void deauthorize(NetworkDevice device) {
		// De-authorizing twice throws, so callers must check isAuthorized when a repeat is
		// possible.
		if (device.isAuthorized()) {
			device.deauthorize();
			deviceDatabase.saveOrUpdate(device);
		} else
			throw new IllegalStateException("Already de-authorized");
	}

	@Override
	protected void beforeSave(Network network) {
		// The stored copy of a network being re-saved is excluded, so its own name and range do
		// not count as conflicts.
		var existing = network.getUuid() == null ? null : getObjectByUUID(network.getUuid());
		var exclude = existing == null ? new Network[0] : new Network[] { existing };
		if (!globalVPNService.validateNetworkName(network.getName(), exclude))
			throw new IllegalStateException(
					i18nService.format("networkSetup", Locale.getDefault(), "validation.networkNameInUse", network.getName()));

		// A port of zero means allocate one. Example: bind port 0 becomes nextFreePort, say 51821,
		// and an external port of 0 then also becomes 51821.
		if (network.getBindPort() == 0) {
			network.setBindPort(globalVPNService.nextFreePort());
		}
		if (network.getExternalPort() == 0) {
			network.setExternalPort(network.getBindPort());
		}
		if (!globalVPNService.validateRange(network.getCidr(), exclude))
			throw new IllegalStateException(
					i18nService.format("networkSetup", Locale.getDefault(), "validation.networkCidrInUse", network.getName(), network.getCidr()));

		// The interface name is derived again from the network name on every save.
		network.setIface(Driver.networkNameToIface(network.getName()));

		// Keys are generated only when no private key is set, so existing keys survive edits.
		if (StringUtils.isBlank(network.getPrivateKey())) {
			Keys.KeyPair pair = Keys.genkey();
			network.setPrivateKey(pair.getBase64PrivateKey());
			network.setPublicKey(pair.getBase64PublicKey());
		}
	}

	@Override
	protected Class<Network> getResourceClass() {
		return Network.class;
	}

	
	/**
	 * Collects devices in two steps: clients by network UUID, then each client's devices by client
	 * UUID.
	 */
	private Iterable<NetworkDevice> allDevicesForNetwork(Network network) {
		/* TODO Could be SQL? */
		var l = new ArrayList<NetworkDevice>();
		for(var clnt : clientDatabase.list(NetworkClient.class, SearchField.eq("network.uuid", network.getUuid()))) {
			for(var dev : deviceDatabase.list(NetworkDevice.class, SearchField.eq("client.uuid", clnt.getUuid()))) {
				l.add(dev);			
			}
		}
		return l;
	}
	
	/**
	 * Only pools whose range class matches are compared, since overlaps are checked only between
	 * like ranges. Any overlap with a running network's pool aborts with IllegalArgumentException
	 * naming both ranges.
	 */
	@SuppressWarnings("unchecked")
	private <R extends AbstractIpRange<?, R>> IpAddressPool<?, R> buildPool(Network network) {
		
		/* Build the pool for the network's range, making sure it does not
		 * overlap the range of any running network.
		 */
		IpAddressPool<?, R> pool = (IpAddressPool<?, R>) IpUtils.from(network.getPoolRange());
		networksToState.values().forEach(ns -> {
			if(ns.pool().getRange().getClass().equals(pool.getRange().getClass())) {
				var other = (IpAddressPool<?, R>)ns.pool();
				if(other.getRange().overlaps(pool.getRange())) {
					throw new IllegalArgumentException(MessageFormat.format(
							"Network range {0} of {1}, conflicts with {2} of {3}", network.getName(), pool.getRange(),
							ns.vpn().adapter().address().name(), ns.pool().getRange()));
				}
			}
		});
		return pool;
	}
	
	/**
	 * An epoch-zero handshake means the peer has never connected, so the device's creation time is
	 * used. That lets inactivity timers start counting from creation.
	 */
	private Instant calcRealLastHandshake(VpnPeerInformation peerInfo, NetworkDevice dev) {
		/* If no handshake has been recorded yet, the date this device
		 * was created is used instead.
		 */
		var lastHandshake = peerInfo.lastHandshake();
		LOG.info("REMOVEME LAST HANDSHAKE FOR {} is {}", peerInfo.publicKey(), lastHandshake);
		if(lastHandshake.toEpochMilli() == 0) {
			lastHandshake = dev.getCreated().toInstant();
		}
		return lastHandshake;
	}
	
	/**
	 * Adopts an interface that was already up at startup for the given network. A disabled
	 * network's interface is closed. For an enabled network, database devices and live peers are
	 * reconciled before the state is recorded.
	 */
	private void existingInterface(Network net, VpnAdapter adapter) {
		
		if(!net.isEnabled()) {
			LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getIface());
		}
		var pool = buildPool(net);

		// Collectors.toMap throws IllegalStateException if two live peers share a public key.
		var peerMap = adapter.information().peers().stream().collect(
				Collectors.toMap(VpnPeerInformation::publicKey, v -> v));
		var knownPeers = new HashSet<String>();
		var cfg = adapter.configuration();
		
		if(!net.isEnabled()) {
			LOG.info("Interface {} was available at start-up, but was disabled in configuration. Removing it now.", net.getIface());
			// A VPN is built from the adapter's current configuration only to close it, and
			// nothing is recorded in the state map.
			Vpn vpn = driver.networkToVpn(net, cfg);
			if (vpn.started()) {
				try {
					vpn.close();
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				}
			}
			
		}
		else {
			
			/* First, go through the peers we know should be in the interface. If we don't see one found
			 * in the list of current interface peers, re-add it to the peer list. 
			 */
			for(var dev : allDevicesForNetwork(net)) {
				
				// A device without a live peer is handled by client longevity. Permanent devices
				// are put back into the configuration. Others are de-authorized if they are still
				// authorized. Either way the device keeps its address lease.
				var peer = peerMap.get(dev.getPublicKey());
				if(peer == null) {
					if(dev.getClient().getLongevity().equals(Longevity.PERMANENT)) {
						LOG.warn("Inactive device should be permanent, adding back to VPN configuration.");
						pool.renewLease(dev.getIpAddress(), dev.getUuid(), CLIENT_ADDRESS, DEFAULT_LEASE_LENGTH);
						// Configurations are rebuilt through builders, so each change produces a
						// new cfg used by later steps.
						cfg = new VpnConfiguration.Builder().fromConfiguration(cfg).addPeers(driver.deviceToLocalPeer(dev)).build();
						knownPeers.add(dev.getPublicKey());
						continue;
					}
					else {
						if(dev.isAuthorized()) {
							LOG.info("Device with public key {} no longer active, deauthorizing.", dev.getPublicKey());
							deauthorize(dev);
						}
						else
							LOG.info("Device with {} not authorized, skipping.", dev.getUuid());
					}
					/* Reserve this address still */
					LOG.info("Renewing lease for {} to {}", dev.getIpAddress(), dev.getUuid());
					pool.renewLease(dev.getIpAddress(), dev.getUuid(), CLIENT_ADDRESS, DEFAULT_LEASE_LENGTH);
					continue;
				}
				
				LOG.info("Renewing lease for {} to {}", dev.getIpAddress(), dev.getUuid());
				pool.renewLease(dev.getIpAddress(), dev.getUuid(), CLIENT_ADDRESS, DEFAULT_LEASE_LENGTH);
				// Only authorized devices are marked known, so live peers of de-authorized devices
				// are dropped by the loop below.
				if(dev.isAuthorized())
					knownPeers.add(dev.getPublicKey());
				
				if(peer.allowedIps().isEmpty()) {
					LOG.warn("Device with public key {} still exists, but has no address we can confirm (not all platforms support this). We still assume it is the same address", dev.getPublicKey());
				}
				else {
					/* The peer is there, but does it still have the attached IP address? */
					var addr = peer.allowedIps().get(0);
					LOG.info("Device with public key {} still exists with address {}, restoring to pool.", dev.getPublicKey(), addr);
					if(!Objects.equals(addr, dev.getIpAddress())) {
						/* The peer now has a different IP */
						dev.setIpAddress(addr);
						deviceDatabase.saveOrUpdate(dev);
					}
				}
			}
			
			/* Now go through peers in interface learned during startup, which have not been seen in
			 * the database
			 */
			for(var peer : peerMap.values()) {
				// Any live peer that matched no known device is removed from the configuration
				// before the interface is opened.
				if(!knownPeers.contains(peer.publicKey())) {
					LOG.warn("Device with public key {} is not known, removing now.", peer.publicKey());
					cfg = new VpnAdapterConfiguration.Builder().fromConfiguration(cfg).removePeers( peer.publicKey()).build();
				}
			}
			
			Vpn vpn = driver.networkToVpn(net, cfg);
			/* Now open the interface */
			if (!vpn.started()) {
				try {
					vpn.open();
				} catch (IOException ioe) {
					throw new UncheckedIOException(ioe);
				}
			}

			networksToState.put(net, new InterfaceState(vpn, pool));
			
			eventService.publishEvent(new NetworkStartedEvent(net));
		}

	}

	@Override
	public boolean isConnected(NetworkDevice device) {
		// A device counts as connected only if its network is running, its peer is present, and
		// its handshake is non-zero and younger than the client's handshake timeout in seconds.
		// Example: with a 180 s timeout, a handshake 100 s ago is connected and one 200 s ago is
		// not.
		var client = device.getClient();
		var network = client.getNetwork();
		var state = networksToState.get(network);
		if (state != null) {
			try {
				var peerOr = state.vpn().information().peer(device.getPublicKey());
				if (!peerOr.isPresent()) {
					return false;
				}
				var peer = peerOr.get();
				var lastHandshake = peer.lastHandshake(); 
				if (lastHandshake.getEpochSecond() == 0) {
					return false;
				}
				return Instant.now().getEpochSecond() - lastHandshake.getEpochSecond() < client.getHandshakeTimeout();
			} catch (IOException e) {
				// Status lookup failures report not connected and are logged only when debug
				// logging is enabled.
				if(LOG.isDebugEnabled())
					LOG.warn("Failed to get status of peer.", e);
				return false;
			}
		} else
			return false;
	}

	private void monitorForInactivity() {

		// Pending inactivity timers keyed by peer public key. The periodic scan and the
		// device-delete listener both use this map.
		var tasks = new HashMap<String, Inactivity>();
		var q = ctx.queue();

		// The first scan runs after one second, and each later scan starts 30 seconds after the
		// previous one finishes.
		q.scheduleWithFixedDelay(() -> {
			/* We don't know which tenants have networks that might need this. So we need to
			 * go through all of them
			 */
			for(var tenant : tenantService.allObjects()) {
				try (var tenantCtx = tenantService.tenant(tenant)) {
					for(var adapter : platformService.adapters()) {
						try {
							// Adapters are tied to a network by interface name inside each
							// tenant's context, so only that tenant's networks match.
							networkDatabase.getOr(Network.class, SearchField.eq("iface", adapter.information().interfaceName())).ifPresent(network -> {
								adapterPeers(tenant, adapter, tasks, network);
							});
						} catch(Exception e) {
							LOG.error("Failed to synchronize wireguard state with internal state.", e);
						}
					}
				}
			}
		} , 1, 30, TimeUnit.SECONDS);
		eventService.eventRegistrations(() -> {
			eventService.deleted(NetworkDevice.class, event -> {
				q.execute(() -> {
					// Deleting a device cancels its pending timer without interrupting a timer
					// that is already running.
					var inactivity = tasks.remove(event.getObject().getPublicKey());
					if (inactivity != null) {
						inactivity.task.cancel(false);
					}
				});
			});
		});
	}

	/**
	 * Walks the adapter's live peers. Peers of non-permanent devices get inactivity timers, and
	 * peers with no device record cause the adapter's peer list to be rebuilt.
	 */
	private void adapterPeers(Tenant tenant, VpnAdapter adapter, HashMap<String, Inactivity> tasks, Network network) {
		for (var peerInfo : adapter.information().peers()) {
			var pubkey = peerInfo.publicKey();
			deviceDatabase.getOr(NetworkDevice.class, SearchField.eq("publicKey", pubkey))
					.ifPresentOrElse(dev -> {

						if (dev.getClient().getLongevity().equals(Longevity.PERMANENT)) {
							/*
							 * Permanent device, ignore (these are added back to the interface on device
							 * start)
							 */
							return;
						}

						/*
						 * When a device is added, the last handshake is the 'started' time, the point
						 * at which this device should be considered to have 'timed out' if it never
						 * actually connects in the first place
						 */
						var lastHandshake = calcRealLastHandshake(peerInfo, dev);
						
						var inactivity = tasks.get(pubkey);
						// A changed handshake since the timer was scheduled shows activity, so the
						// old timer is cancelled and replaced below.
						if (inactivity != null && !inactivity.lastHandshake.equals(lastHandshake)) {
							/*
							 * There has been *some* activity with this device, cancel the inactivity
							 * timeout
							 */
							inactivity.task.cancel(false);
							inactivity = null;
						}

						if (inactivity == null) {
							// The timer delay is the client's remaining time measured from the
							// effective last handshake.
							var expireIn = dev.getClient().getTimeRemaining(dev, lastHandshake).toMillis();
							tasks.put(pubkey, new Inactivity(lastHandshake, ctx.queue().schedule(() -> {
								try (var tenantCtx = tenantService.tenant(tenant)) {
									try {
										/* Make sure the peer exists, and it *really* hasn't recorded any handshake,
										 * something else may have cause the temporary sleep of this task.
										 */
										var updatedPeerInfo = adapter.information(pubkey);
										var updatedLatestHandshake = calcRealLastHandshake(updatedPeerInfo, dev);
										var timeout = dev.getClient().getTimeRemaining(dev, updatedLatestHandshake).toMillis();
										if(timeout != 0L) {
											/* Not exceeded timeout yet */
											return;
										}
										LOG.info("Peer {} [{}] has exceeded inactivity timeout and will now be de-authorized.",
												pubkey, dev.getUuid());
									} catch (IOException e) {
										// If the peer cannot be read, the device is de-authorized
										// anyway.
										LOG.warn("Peer {} had disappeared by the time the inactivity time rang, removing anyway.",
												pubkey);
									}
									deauthorize(dev);
								}
							}, expireIn, TimeUnit.MILLISECONDS)));
						}
					}, () -> {
						LOG.warn("Found a native peer for {} that has no device recorded, removing.", pubkey);
						var state = networksToState.get(network);
						try {
							// Rebuilds the full peer list from authorized devices that hold a
							// lease, then syncs the adapter to it, which leaves out the unrecorded
							// peer.
							var bldr = driver.networkToVpnAdapterBuilder(network);
							for(var dev : allDevicesForNetwork(network)) {
								if(!dev.isAuthorized())
									continue;
								var lease = state.pool().get(dev.getUuid());
								if(lease == null) {
									LOG.warn("No lease for {} when attempting to rebuild configuration.", dev.getPublicKey());
								}
								else {
									bldr.addPeers(driver.deviceToLocalPeer(dev));
								}
							}
							state.vpn().adapter().sync(bldr.build());
						} catch (IOException ioe) {
							LOG.error("Failed to remove peer.", ioe);
						}
					});
		}
	}

	/**
	 * Pairs the handshake time a timer was based on with the scheduled task, so the scan can spot
	 * a newer handshake and reschedule.
	 */
	private record Inactivity(Instant lastHandshake, ScheduledFuture<?> task) {
	}

}
