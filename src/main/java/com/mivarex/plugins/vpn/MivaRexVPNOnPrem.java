/*
 * Describes the on-premises product to the host application as a pf4j extension. It supplies a
 * display name, a powered-by line, image resource paths, a product code and a product id, each as
 * a constant.
 */
package com.mivarex.plugins.vpn;

import com.jadaptive.api.product.Product;
import com.jadaptive.api.product.ProductLogoSource;
import com.jadaptive.api.product.ProductService;

import org.pf4j.Extension;

@Extension
public class MivaRexVPNOnPrem implements Product, ProductLogoSource {

	@Override
	public String getName() {
		return "MivaRex VPN";
	}

	@Override
	public String getPoweredBy() {
		return "Powered by Jadaptive and MivaRex";
	}

	@Override
	public String getLogoResource() {
		return "/app/content/images/mivarex-new-logo.png";
	}

	@Override
	public String getFaviconResource() {
		return "/app/content/images/mivarex-favicon.png";
	}

	@Override
	public String getProductCode() {
		return "LBVPN";
	}

	@Override
	public String getProductLogo() {
		// Delegates so that the logo path and the product logo always report the same resource.
		return getLogoResource();
	}

	@Override
	public String getVendor() {
		return "MivaRex Limited";
	}

	@Override
	public ProductService.ProductId getProductId() {
		return ProductService.ProductId.MIVAREX_VPN_ONPREM;
	}
}
