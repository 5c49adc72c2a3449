/*
 * Declares the two expiry kinds, DURATION and TIME_OF_DAY.
 */
package com.mivarex.plugins.vpn;

public enum Expire {
	DURATION, TIME_OF_DAY
}
