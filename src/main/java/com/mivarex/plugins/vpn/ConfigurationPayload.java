/*
 * An immutable record pairing configuration content with a username.
 */
package com.mivarex.plugins.vpn;

public record ConfigurationPayload(String content, String username) {
}
