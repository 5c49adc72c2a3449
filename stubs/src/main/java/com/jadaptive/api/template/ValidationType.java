/* Stand-in for the framework's validation types. */
package com.jadaptive.api.template;

public enum ValidationType {
	REQUIRED, RANGE, CIDR_V4, CIDR_V6, IPV4, IPV6, HOSTNAME, EMPTY, PORT, TIME_24
}
