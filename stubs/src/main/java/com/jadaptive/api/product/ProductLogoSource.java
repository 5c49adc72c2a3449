/* Stand-in for the framework's product logo extension point. */
package com.jadaptive.api.product;

public interface ProductLogoSource {

	String getLogoResource();

	String getFaviconResource();

	String getProductLogo();
}
