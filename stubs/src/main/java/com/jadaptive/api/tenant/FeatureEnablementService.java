/* Stand-in for the framework's licensed feature check. */
package com.jadaptive.api.tenant;

public interface FeatureEnablementService {

	boolean isEnabled(String feature);
}
