/* Stand-in for the update plugin's service. */
package com.jadaptive.plugins.jaul;

import com.sshtools.jaul.UpdateDescriptor;

import java.util.Optional;

public interface JaulService {

	/**
	 * Empty when no descriptor can be had.
	 */
	Optional<UpdateDescriptor> getUpdateDescriptor(String url);
}
