/*
 * Data holder for a product, its category, checkout URL and the variants offered under it.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;

public class ProductModel
{
	public Date dateModified;
	public String identifier;
	public String name;
	public String description;
	public String thumbnail;
	public String checkoutUrl;
	public int order;
	public CategoryModel category;
	public ProductVariantModel variants[];
}
