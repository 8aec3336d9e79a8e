/*
 * Holds one node of the catalog tree, with subcategories and products below it. DataModelManager
 * walks subcategories to index every nested category by identifier. The type defaults to normal.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;

public class CategoryModel
{
	public enum CategoryType
	{
		CategoryTypeNormal,
		CategoryTypeLink
	}
	
	public String appLinkUrl;
	public Date dateModified;
	public String identifier;
	public String name;
	public int order;
	public CategoryModel parentCategory;	
	public ProductModel[] products;
	public int renderOrder;
	public String storeLinkUrl;
	public CategoryModel[] subcategories;
	public String thumbnail;
	public String verb;
	public CategoryType type = CategoryType.CategoryTypeNormal;
}
