/* Stand-in for the framework's product service. */
package com.jadaptive.api.product;

public interface ProductService {

	enum ProductId {
		MIVAREX_VPN_ONPREM
	}

	/**
	 * From the plugin's product logo source.
	 */
	String getLogoResource();
}
