/*
 * Declares three device-count rules, and the client type shown reports MANY_DEVICES.
 */
package com.mivarex.plugins.vpn;

public enum Multiplicity {
	DEVICE_PER_USER, DEVICE_PER_CLIENT, MANY_DEVICES
}
