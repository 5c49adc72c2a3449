/*
 * Declares the three authentication methods that client types can offer.
 */
package com.mivarex.plugins.vpn;

public enum AuthMethod {
	DEVICE_TOKEN, EMBEDDED_BROWSER, HTTP_BASIC
}
