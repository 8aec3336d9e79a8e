/*
 * Data holder for one product variant whose equality and hash depend only on identifier, so sets
 * and maps treat variants sharing an identifier as one entry.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;
import java.util.List;

public class ProductVariantModel
{
	public Date dateModified;
	public List<String> renderParameters;
	public String identifier;
	public String facebookObjectId;
	public ProductModel product;
	public String name;
	public String description;
	public String thumbnail;
	public String variantColor;
	public String[] scanCodes;
	public int order;
	public int price;
	public String currencyCode;	
	public String sku;
	public ProductVariantMetaDataModel metaData;
	public String swatchThumbnail;
	
	
	/**
	 * Variants with the same identifier are equal even if their names or prices differ; the other
	 * object's identifier must be non-null.
	 */
	@Override
	public boolean equals(Object thatObject)
	{
		boolean result = false;
		if (this == thatObject)
		{
			result = true;
		}
		else if (thatObject instanceof ProductVariantModel)
		{
			ProductVariantModel that = (ProductVariantModel) thatObject;
			result = that.identifier.equals(identifier);
		}
		return result;
	}
	
	/**
	 * Hashes the identifier alone to stay consistent with equals; identifier must be non-null.
	 */
	@Override
	public int hashCode()
	{
		return identifier.hashCode();
	}
}
