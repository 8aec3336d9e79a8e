/*
 * Pairs a region identifier with a product identifier for one render override.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

public class RenderOverrideModel
{
	public String regionId;
	public String productId;
}
