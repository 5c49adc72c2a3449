/*
 * The two kinds of address pool, CIDR or RANGE.
 */
package com.mivarex.plugins.vpn;

public enum PoolType {
	CIDR, RANGE
}
