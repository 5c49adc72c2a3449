/* Stand-in for the framework's product extension point. */
package com.jadaptive.api.product;

public interface Product {

	String getName();

	String getPoweredBy();

	String getProductCode();

	String getVendor();

	ProductService.ProductId getProductId();
}
