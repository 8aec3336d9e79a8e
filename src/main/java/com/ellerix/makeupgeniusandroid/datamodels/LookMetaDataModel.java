/*
 * Look metadata; Gson maps the JSON key LookCategory onto lookCategory.
 */
package com.ellerix.makeupgeniusandroid.datamodels;

import com.google.gson.annotations.SerializedName;

public class LookMetaDataModel
{
	@SerializedName("LookCategory") public String lookCategory;
}
