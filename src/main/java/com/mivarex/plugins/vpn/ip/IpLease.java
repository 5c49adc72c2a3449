package com.mivarex.plugins.vpn.ip;

import java.time.Duration;
import java.time.Instant;

/**
 * One address held by one identifier from the leased instant for the given duration.
 */
public record IpLease<C>(
		/**
		 * ip address that is being leased
		 * 
		 * @return ip address
		 */
		C ipAddress,

		/**
		 * indicates when the lease would come into effect
		 * 
		 * @return Instant
		 */
		Instant leased,

		/**
		 * indicates how long the lease is granted for
		 * 
		 * @return Duration
		 */
		Duration duration,

		/**
		 * provides the lease metadata
		 * 
		 * @return additional information about the lease
		 */
		String info,

		/**
		 * the owner of this Lease
		 */
		String identifier) {

}
