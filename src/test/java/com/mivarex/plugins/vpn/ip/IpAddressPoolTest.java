/*
 * Exercises the lease pool that IpUtils.from builds for a CIDR range. It covers allocation up to
 * exhaustion, replacement of an identifier's lease, renewal of a chosen address, release, and
 * expiry. The /29 cases rely on its eight addresses leaving six usable ones once the network and
 * broadcast addresses are excluded.
 */
package com.mivarex.plugins.vpn.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class IpAddressPoolTest {

	private static final Duration DAY = Duration.ofDays(1);

	/**
	 * The last usable address is leased like any other; a full pool refuses more until a lease is
	 * released.
	 */
	@Test
	void leasesEveryUsableAddressThenRefusesUntilOneIsReleased() {
		var pool = IpUtils.from("203.0.113.128/29");
		var leased = new HashSet<String>();
		for (var i = 0; i < 6; i++)
			leased.add(pool.newLease("id" + i, "client", DAY).ipAddress().toString());
		assertEquals(6, leased.size());
		assertTrue(leased.stream().noneMatch(a -> a.equals("203.0.113.128") || a.equals("203.0.113.135")));
		// The seventh lease finds nothing free and throws IllegalStateException.
		assertTrue(assertThrows(IllegalStateException.class, () -> pool.newLease("more", "client", DAY))
				.getMessage().contains("no more available"));
		var freed = pool.get("id3");
		pool.release(freed);
		// After id3 is released, its address is the only free one, so the next lease must receive
		// it.
		assertEquals(freed.ipAddress(), pool.newLease("more", "client", DAY).ipAddress());
	}

	/**
	 * A second new lease for one identifier gives up the first, whose release then leaves the
	 * second in place.
	 */
	@Test
	void aNewLeaseReplacesTheIdentifiersOldOne() {
		var pool = IpUtils.from("203.0.113.128/29");
		var first = pool.newLease("dev", "client", DAY);
		// A second lease for "dev" replaces the first. Releasing the stale first lease must leave
		// the second in place.
		var second = pool.newLease("dev", "client", DAY);
		pool.release(first);
		assertEquals(second, pool.get("dev"));
		var others = new HashSet<Object>();
		// Five more leases use up the five remaining addresses: six usable minus the one held by
		// "dev". They must include the first lease's address, which proves that address was freed.
		for (var i = 0; i < 5; i++)
			others.add(pool.newLease("id" + i, "client", DAY).ipAddress());
		assertTrue(others.contains(first.ipAddress()));
	}

	@Test
	void renewsTheGivenAddressAndRejectsUnusableOnes() {
		var pool = IpUtils.from("10.8.0.0/24");
		// renewLease pins the given address to the identifier.
		var lease = pool.renewLease("10.8.0.7", "dev1", "client", DAY);
		assertEquals("10.8.0.7", lease.ipAddress().toString());
		assertEquals(lease, pool.get("dev1"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.8.0.7", "dev2", "client", DAY))
				.getMessage().contains("leased by dev1"));
		// dev1 already holds .7, and renewing it onto .9 is refused.
		assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.8.0.9", "dev1", "client", DAY));
		// The network address .0 and the broadcast address .255 are not usable.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.8.0.0", "dev3", "client", DAY))
				.getMessage().contains("not a usable"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.8.0.255", "dev3", "client", DAY))
				.getMessage().contains("not a usable"));
		assertTrue(assertThrows(IllegalArgumentException.class, () -> pool.renewLease("10.9.0.1", "dev3", "client", DAY))
				.getMessage().contains("is not a part of"));
		// A new lease must avoid the address that dev1 holds.
		var other = pool.newLease("dev4", "client", DAY);
		assertNotEquals("10.8.0.7", other.ipAddress().toString());
	}

	@Test
	void releaseFreesTheAddressAndIdentifier() {
		var pool = IpUtils.from("fd00::/120");
		// The IPv6 address is written in its full uncompressed form.
		var lease = pool.renewLease("fd00:0:0:0:0:0:0:5", "dev1", "client", DAY);
		pool.release(lease);
		assertNull(pool.get("dev1"));
		assertEquals("dev2", pool.renewLease("fd00:0:0:0:0:0:0:5", "dev2", "client", DAY).identifier());
		// Releasing the already released lease again must not free dev2's lease on the same
		// address.
		pool.release(lease);
		assertEquals("dev2", pool.get("dev2").identifier());
	}

	@Test
	void expiredLeasesAreReturned() throws InterruptedException {
		var pool = IpUtils.from("192.168.50.0/24");
		// The lease lasts 1 ms and the thread then sleeps 20 ms, so the next newLease finds it
		// expired. The address must either be reused or be available again.
		var brief = pool.newLease("brief", "client", Duration.ofMillis(1));
		Thread.sleep(20);
		var next = pool.newLease("next", "client", DAY);
		assertNull(pool.get("brief"));
		assertTrue(next.ipAddress().equals(brief.ipAddress()) || pool.getAvailableAddresses().contains(brief.ipAddress()));
	}
}
