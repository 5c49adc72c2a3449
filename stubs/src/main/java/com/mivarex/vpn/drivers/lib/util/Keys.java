/* Stand-in for the VPN driver library: WireGuard key generation (real X25519 keys from the JDK). */
package com.mivarex.vpn.drivers.lib.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.util.Base64;

public final class Keys {

	public static final class KeyPair {
		private final byte[] privateKey;
		private final byte[] publicKey;

		private KeyPair(byte[] privateKey, byte[] publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}

		public String getBase64PrivateKey() {
			return Base64.getEncoder().encodeToString(privateKey);
		}

		public String getBase64PublicKey() {
			return Base64.getEncoder().encodeToString(publicKey);
		}
	}

	private Keys() {
	}

	public static KeyPair genkey() {
		try {
			var pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
			var scalar = ((XECPrivateKey) pair.getPrivate()).getScalar()
					.orElseThrow(() -> new IllegalStateException("The private key has no scalar."));
			var u = ((XECPublicKey) pair.getPublic()).getU();
			return new KeyPair(scalar, littleEndian32(u));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Could not generate an X25519 key pair.", e);
		}
	}

	/* The u-coordinate as 32 bytes, least significant first, zero padded. */
	private static byte[] littleEndian32(BigInteger u) {
		var bigEndian = u.toByteArray();
		var out = new byte[32];
		for (var i = 0; i < out.length && i < bigEndian.length; i++)
			out[i] = bigEndian[bigEndian.length - 1 - i];
		return out;
	}
}
