package com.mivarex.plugins.vpn.ip;

import static java.lang.String.format;

import com.github.jgonian.ipmath.AbstractIp;
import com.github.jgonian.ipmath.AbstractIpRange;
import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv6;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Generic Class able to keep track of all the IP addresses in a range. In order
 * to do that, the class uses these instance variables,
 * `currentLeases`: Will be used to store all the current in-date leases
 * `leaseByIdentifier`: The same leases, keyed by their owner
 * `availableIps`: A set of pre-generated IP addresses available on the IP Range
 */
public class IpAddressPool<C extends AbstractIp<C, R>, R extends AbstractIpRange<C, R>> {

    /**
     * Demonstration only: a /29 has 8 addresses, of which the first and last are never handed out,
     * leaving 6 leasable.
     */
    public static void main(String[] args) {
        IpAddressPool<?, ?> office = IpUtils.from("203.0.113.128/29");
        System.out.println("Network Address: " + office.getNetworkAddress().toString());
        System.out.println("Broadcast Address: " + office.getBroadcastAddress().toString());
        System.out.println("Total Addresses: " + office.getTotalAddressCount().toString());
        office.getAvailableAddresses().stream().peek(System.out::println).collect(Collectors.toList());
        office.newLease("key1", "client", Duration.ofDays(1));
        office.newLease("key2", "client", Duration.ofDays(1));

        IpAddressPool<?, ?> v6 = IpUtils.from("2001:db8::/124");
        System.out.println("Network Address: " + v6.getNetworkAddress().toString());
        System.out.println("Broadcast Address: " + v6.getBroadcastAddress().toString());
        System.out.println("Total Addresses: " + v6.getTotalAddressCount().toString());
        v6.getAvailableAddresses().stream().peek(System.out::println).collect(Collectors.toList());
    }

    /**
     * currentLeases and leaseByIdentifier must always hold the same leases; every add and remove
     * touches both.
     */
    private final Map<C, IpLease<C>> currentLeases = new HashMap<>();
    private final Map<String, IpLease<C>> leaseByIdentifier = new HashMap<>();
    private final C networkAddress;
    private final C broadcastAddress;
    /**
     * Holds at most 10 free addresses at a time, refilled by generateAddresses, rather than the
     * whole range.
     */
    private final Set<C> availableIps = new HashSet<>();
    private final R range;

    IpAddressPool(R range) {
        this.range = range;
        this.networkAddress = range.start();
        this.broadcastAddress = range.end();
        // A range of a single address has nothing after the network address and is rejected.
        if (!networkAddress.hasNext()) {
            throw new IllegalArgumentException(format("Range %s does not have an available IP address!", range));
        }
        generateAddresses();
    }

    public Set<C> getAvailableAddresses() {
        return Collections.unmodifiableSet(availableIps);
    }

    public C getBroadcastAddress() {
        return broadcastAddress;
    }

    public C getNetworkAddress() {
        return networkAddress;
    }

    public R getRange() {
        return range;
    }

	public Comparable<?> getTotalAddressCount() {
        return range.size();
    }

    /**
     * Add a new Lease for a specific IP Address to the Lease Pool
     * <p>
     * The possible error handled by this method are,
     * - Is this IP Address already leased ?
     * - Does the IP Address belongs to the IP Range ?
     * - Is this a usable IP Address ?
     * - Does the identifier already hold a lease ?
     * <p>
     * If those errors have been handled, then this method call cleanupLeases and
     * proceed to add the new IP Lease to the currentLeases instance variable.
     *
     * @param address     the ip address of the lease
     * @param identifier  the owner of the lease
     * @param info        the metadata of the lease
     * @param duration    the duration of the lease
     */
    public IpLease<C> renewLease(String address, String identifier, String info, Duration duration) {
        C ip = validateAddress(address);
        // Checked before cleanup, so an expired lease still in the map also blocks reuse of its
        // address.
        if (currentLeases.containsKey(ip)) {
            throw new IllegalArgumentException(MessageFormat.format("Address {0} already leased.", address));
        }
        if (leaseByIdentifier.containsKey(identifier)) {
            throw new IllegalArgumentException(MessageFormat.format("Identifier {0} already leased.", identifier));
        }
        // Cleanup runs after the checks, so an expired lease on the same identifier still causes a
        // rejection.
        cleanupLeases();
        IpLease<C> lease = new IpLease<>(ip, Instant.now(), duration, info, identifier);
        currentLeases.put(ip, lease);
        leaseByIdentifier.put(identifier, lease);
        // The address may have been pre-generated as free; taking it out keeps it from being
        // leased twice.
        availableIps.remove(ip);
        this.generateAddresses();
        return lease;
    }

    /**
     * Lease the next available IP Address from the Lease Pool.
     * <p>
     * Expired leases are cleaned up first. An IllegalStateException is thrown
     * if there are no more available addresses.
     *
     * @param identifier  the owner of the lease
     * @param info        the metadata of the lease
     * @param duration    the duration of the lease
     */
    public IpLease<C> newLease(String identifier, String info, Duration duration) {
        // Expired leases are returned to the free set first so their addresses can be reused at
        // once.
        cleanupLeases();
        if (availableIps.isEmpty()) {
            throw new IllegalStateException("There are no more available IP addresses to lease");
        }
        // The address chosen depends on HashSet iteration order, not on the lowest free address.
        Iterator<C> it = availableIps.iterator();
        C ip = it.next();
        it.remove();
        IpLease<C> lease = new IpLease<>(ip, Instant.now(), duration, info, identifier);
        currentLeases.put(ip, lease);
        // An identifier that already holds a lease gives up its old one, so both maps keep the
        // same leases.
        IpLease<C> old = leaseByIdentifier.put(identifier, lease);
        if (old != null)
            currentLeases.remove(old.ipAddress());
        this.generateAddresses();
        return lease;
    }

    /**
     * Removes a lease from the pool if it is one of the current leases.
     *
     * @param lease the lease to release
     */
    public void release(IpLease<?> lease) {
        // Only a lease equal to a stored one is removed; the refill that follows finds its address
        // again, so a full pool can lease once more.
        if (currentLeases.containsValue(lease)) {
            currentLeases.remove(lease.ipAddress());
            leaseByIdentifier.remove(lease.identifier());
            this.generateAddresses();
        }
    }

    /**
     * Returns the IP Lease of for a specific identifier or a null value if none has
     * been found
     *
     * @param identifier - the lease owner
     * @return IpLease - the lease or null if none has been found
     */
    public IpLease<C> get(String identifier) {
        return leaseByIdentifier.get(identifier);
    }

    public C validateAddress(String address) {
        return validateAddress(parse(address));
    }

    /**
     * Delete all the expired leases from the current leases and return their
     * addresses to availableIps in order to have a clean state of the IP Lease
     * Management System.
     */
    private void cleanupLeases() {
        for(IpLease<C> lease : new ArrayList<>(currentLeases.values())) {
            // A lease is expired once its start plus duration is before now; a lease ending
            // exactly now is still kept.
            if (lease.leased().plus(lease.duration()).isBefore(Instant.now())) {
                currentLeases.remove(lease.ipAddress());
                leaseByIdentifier.remove(lease.identifier());
                availableIps.add(lease.ipAddress());
            }
        }
    }

    /**
     * Pre-Generate 10 available IPs Address to avoid having to redo this step each
     * time a new IP Address ( lease ) need to be provided.
     */
    private void generateAddresses() {
        // The scan always starts just after the network address and skips addresses that are
        // already free, leased or the broadcast address.
        C ip = networkAddress.next();
        // Stops at 10 free addresses or at the end of the range, e.g. a /29 yields at most the 6
        // usable ones.
        while (availableIps.size() < 10) {
            if (availableIps.contains(ip) || isLeased(ip) || broadcastAddress.equals(ip)) {
                if (ip.hasNext())
                    ip = ip.next();
                else
                    break;
            } else if (range.contains(ip)) {
                availableIps.add(ip);
                ip = ip.next();
            } else {
                break;
            }
        }

        // Expired leases found here go back into the free set, which may push it above 10.
        cleanupLeases();

        if (availableIps.isEmpty() && currentLeases.isEmpty()) {
            // Reached only when the range has no usable address; a pool whose every usable address
            // is leased is full, which newLease reports.
            throw new IllegalStateException("Exhausted all possible IP addresses through permantent or current leases");
        }
    }

    /**
     * Helper function to know if a specific IP Address is already leased or not.
     *
     * @param ip the address
     * @return true if the address is currently leased
     */
    private boolean isLeased(C ip) {
        return currentLeases.containsKey(ip);
    }

    @SuppressWarnings("unchecked")
	private C parse(String address) {
    	// IPv4 is tried first; any string that fails IPv4 parsing is then parsed as IPv6, whose
    	// failure propagates.
    	try {
    		return (C) Ipv4.parse(address);
    	}
    	catch(IllegalArgumentException iae) {
    		return (C) Ipv6.parse(address);
    	}
    }

    /**
     * This helper function is used to handle all error related to the IP Address
     * provide by the client code. It will throw an IllegalArgumentException if any
     * error is found.
     * <p>
     * The possible error handled by this method are,
     * - Is this IP Address already leased ?
     * - Does the IP Address belongs to the IP Range ?
     * - Is this the network or broadcast address ?
     * <p>
     * If no errors are found, the address is returned.
     *
     * @param ip the address
     * @return the address
     */
    private C validateAddress(C ip) {
        // Order matters: the range test comes first so the messages for out-of-range input never
        // mention leases.
        if (!range.contains(ip)) {
            throw new IllegalArgumentException(format("%s is not a part of %s", ip.toString(), range.toString()));
        }

        if (networkAddress.equals(ip)) {
            throw new IllegalArgumentException(format("%s is not a usable IP address", networkAddress.toString()));
        }

        if (broadcastAddress.equals(ip)) {
            throw new IllegalArgumentException(format("%s is not a usable IP address", broadcastAddress.toString()));
        }

        IpLease<C> lease = currentLeases.get(ip);
        if(Objects.nonNull(lease)) {
            throw new IllegalArgumentException(format("%s is currently leased by %s",
                    ip.toString(), lease.identifier()));
        }

        return ip;
    }

}
