/*
 * Data holder for one look, linking its designer, tags and product variants with render overrides
 * that pair region identifiers with product identifiers.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import java.util.Date;
import java.util.Set;

public class LookModel
{
	public Date dateModified;
	public String name;
	public String description;
	public String identifier;
	public DesignerModel designer;
	public Set<String> tags;
	public String thumbnail;
	public int order;
	public ProductVariantModel productVariants[];
	public RenderOverrideModel renderOverrides[];
	public LookMetaDataModel metaData;
	public String facebookObjectId;
}
