/*
 * An immutable record grouping a client, operating system, name, public key and instance.
 */
package com.mivarex.plugins.vpn;

public record ClientIdentifier(NetworkClient client, OperatingSystem os, String name, String pubkey, String instance) {

}
