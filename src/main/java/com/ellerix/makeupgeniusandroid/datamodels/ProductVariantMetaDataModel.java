/*
 * Variant metadata: a finish name and a list of colour families.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class ProductVariantMetaDataModel
{
	public String finish;
	public String[] colorFamily;
}
