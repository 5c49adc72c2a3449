/*
 * Unit tests, run without a host, of how client types compute the time remaining and how scripts
 * become hook lines. created builds a NetworkDevice whose creation date lies the given duration in
 * the past. Instant.EPOCH is passed as the handshake time for timed clients, whose expected
 * results depend only on creation.
 */
package com.mivarex.plugins.vpn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkClientTest {

	@Test
	void handshakeTimeoutCountsDownFromTheLastHandshake() {
		var client = new MivaRexNetworkClient();
		// A handshake 100 seconds ago is expected to leave between 78 and 80 seconds, which fits a
		// 180-second timeout. At 200 seconds the result is zero, not negative.
		var left = client.getTimeRemaining(null, Instant.now().minusSeconds(100));
		assertTrue(left.compareTo(Duration.ofSeconds(78)) > 0 && left.compareTo(Duration.ofSeconds(80)) <= 0);
		assertEquals(Duration.ZERO, client.getTimeRemaining(null, Instant.now().minusSeconds(200)));
	}

	@Test
	void timedClientExpiresAfterItsDurationFromCreation() {
		var client = new TimedNetworkClient();
		client.setExpire(Expire.DURATION);
		client.setDuration(90);
		client.setUnit(TimeUnit.MINUTES);
		// Created 30 minutes ago with a 90-minute duration, so about 60 minutes are left.
		var left = client.getTimeRemaining(created(Duration.ofMinutes(30)), Instant.EPOCH);
		assertTrue(left.compareTo(Duration.ofMinutes(59)) > 0 && left.compareTo(Duration.ofMinutes(60)) <= 0);
		assertEquals(Duration.ZERO, client.getTimeRemaining(created(Duration.ofHours(2)), Instant.EPOCH));
	}

	@Test
	void timedClientExpiresAtItsTimeOfDayRollingOverToTheNextDay() {
		var client = new TimedNetworkClient();
		var now = LocalTime.now();
		// One hour ahead, written as HH:mm, drops the seconds, so the expected range is just under
		// 60 minutes.
		client.setTime(now.plusHours(1).format(DateTimeFormatter.ofPattern("HH:mm")));
		var left = client.getTimeRemaining(created(Duration.ZERO), Instant.EPOCH);
		assertTrue(left.compareTo(Duration.ofMinutes(58)) > 0 && left.compareTo(Duration.ofMinutes(60)) <= 0, left::toString);

		// A time 20 minutes past rolls over to tomorrow: 24h minus 20m gives 23h40m, less up to
		// two minutes of truncation.
		client.setTime(now.minusMinutes(20).format(DateTimeFormatter.ofPattern("HH:mm")));
		left = client.getTimeRemaining(created(Duration.ofMinutes(10)), Instant.EPOCH);
		assertTrue(left.compareTo(Duration.ofHours(23).plusMinutes(38)) > 0 && left.compareTo(Duration.ofHours(23).plusMinutes(40)) <= 0,
				left::toString);

		// A time without a colon gives zero remaining.
		client.setTime("1200");
		assertEquals(Duration.ZERO, client.getTimeRemaining(created(Duration.ZERO), Instant.EPOCH));
	}

	@Test
	void hooksAreSplitIntoLinesForTheDevicesOperatingSystem() {
		var linux = new Script();
		linux.setTargetOs(OperatingSystem.LINUX);
		// Outer whitespace of the script is dropped and lines are split on newlines, so the blank
		// middle line stays as "". A whitespace-only script, or one never set, gives an empty
		// array.
		linux.setPreUp("  ip link\n\nip addr  ");
		linux.setPostDown("   ");
		var client = new MivaRexNetworkClient();
		client.setScripts(List.of(linux));
		var device = new NetworkDevice(new ClientIdentifier(client, OperatingSystem.LINUX, "laptop", "key", "instance"));
		assertArrayEquals(new String[] { "ip link", "", "ip addr" }, device.getPreUp());
		assertArrayEquals(new String[0], device.getPreDown());
		assertArrayEquals(new String[0], device.getPostDown());
		// The script targets LINUX, so a device on WINDOWS gets no lines.
		device.setOs(OperatingSystem.WINDOWS);
		assertArrayEquals(new String[0], device.getPreUp());
	}

	private static NetworkDevice created(Duration ago) {
		var device = new NetworkDevice();
		device.setCreated(new Date(System.currentTimeMillis() - ago.toMillis()));
		return device;
	}
}
