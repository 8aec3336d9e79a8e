/*
 * Builds a fresh CountryAppDataModel from a country's "app" object. It copies the optional landing
 * images and hands the look tabs and shopping cart to the registered adapters through the context.
 * It then maps the video player name to an enum value. It keeps no shared state and does no id
 * lookups.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.LookTabModel;
import com.ellerix.lorealparisandroid.datamodels.ShoppingCartModel;

import java.lang.reflect.Type;

public class CountryAppDataModelDeserializer implements JsonDeserializer<CountryAppDataModel> {

	@Override
	public CountryAppDataModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();

		CountryAppDataModel countryAppData = new CountryAppDataModel();
		// The "landing" object is required. Each image key inside it is optional, and a missing
		// key leaves that field unset.
		JsonObject landingImages = jsonObject.get("landing").getAsJsonObject();
		if (landingImages.has("looks")) {
			countryAppData.landingLooksImage = landingImages.get("looks").getAsString();
		}
		if (landingImages.has("product")) {
			countryAppData.landingProductImage = landingImages.get("product").getAsString();
		}
		if (landingImages.has("scan")) {
			countryAppData.landingScanImage = landingImages.get("scan").getAsString();
		}
		if (landingImages.has("browse")) {
			countryAppData.landingBrowseImage = landingImages.get("browse").getAsString();
		}
		if (landingImages.has("logo")) {
			countryAppData.landingLogoImage = landingImages.get("logo").getAsString();
		}

		// These are decoded by whatever adapters the Gson instance has registered for LookTabModel
		// and ShoppingCartModel. parseMonolithicResponse registers both.
		countryAppData.looksTabs = context.deserialize(jsonObject.get("looksTabs"), LookTabModel[].class);
		countryAppData.shoppingCart = context.deserialize(jsonObject.get("shoppingCart"), ShoppingCartModel.class);

		// "videoPlayer" must be present and must be a string. Only "youtube" and "youku" are
		// recognised, and any other value leaves videoPlayer at its default without an error.
		String videoPlayerString = jsonObject.get("videoPlayer").getAsString();
		if (videoPlayerString.equals("youtube")) {
			countryAppData.videoPlayer = CountryAppDataModel.VideoPlayerType.VideoPlayerTypeYoutube;
		} else if (videoPlayerString.equals("youku")) {
			countryAppData.videoPlayer = CountryAppDataModel.VideoPlayerType.VideoPlayerTypeYouku;
		}

		return countryAppData;
	}
}
