/* Stand-in for the framework's encryption service; the plugin injects it and calls nothing. */
package com.jadaptive.api.encrypt;

public interface EncryptionService {
}
