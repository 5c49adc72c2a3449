/*
 * Declares three lifetime kinds, and the client type shown reports EPHEMERAL.
 */
package com.mivarex.plugins.vpn;

public enum Longevity {
	EPHEMERAL, PERMANENT, TIMED
}
