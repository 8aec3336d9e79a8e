/*
 * Builds the per-country app settings from the "app" object of a country entry: landing image
 * names, look tabs, the shopping cart, the video player type and the share texts. Look tabs and
 * the cart are handed back through the Gson context. In the monolithic parse they therefore reach
 * LookTabModelDeserializer and ShoppingCartModelDeserializer.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookTabModel;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;

import java.lang.reflect.Type;

public class CountryAppDataModelDeserializer implements JsonDeserializer<CountryAppDataModel> {

    @Override
    public CountryAppDataModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                                                        throws JsonParseException {
        // This method is called every time that a country app data model object is parsed

        JsonObject jsonObject = json.getAsJsonObject();

        CountryAppDataModel model = new CountryAppDataModel();

        // "landing" must be present and must be an object. Gson's get returns null for a missing
        // key, so calling getAsJsonObject on that result throws.
        JsonObject subObject = jsonObject.get("landing").getAsJsonObject();
        if (subObject.has("looks")) model.landingLooksImage = subObject.get("looks").getAsString();
        if (subObject.has("product")) model.landingProductImage = subObject.get("product").getAsString();
        if (subObject.has("scan")) model.landingScanImage = subObject.get("scan").getAsString();
        if (subObject.has("browse")) model.landingBrowseImage = subObject.get("browse").getAsString();
        if (subObject.has("logo")) model.landingLogoImage = subObject.get("logo").getAsString();

        // In parseMonolithicResponse the look tab deserializer is built with the shared
        // SerializationObjects pool, so each tab is parsed against the same pool as categories and
        // designers.
        model.looksTabs = context.deserialize(jsonObject.get("looksTabs"), LookTabModel[].class);

        model.shoppingCart = context.deserialize(jsonObject.get("shoppingCart"), ShoppingCartModel.class);

        // "videoPlayer" is required. Only the exact strings "youtube" and "youku" are mapped; any
        // other value leaves videoPlayer unassigned here.
        String videoPlayer = jsonObject.get("videoPlayer").getAsString();
        if (videoPlayer.equals("youtube")) model.videoPlayer = CountryAppDataModel.VideoPlayerType.VideoPlayerTypeYoutube;
        else if (videoPlayer.equals("youku")) model.videoPlayer = CountryAppDataModel.VideoPlayerType.VideoPlayerTypeYouku;

        // shareMessage
        if (jsonObject.has("shareMessage")) {
            model.shareMessage = jsonObject.get("shareMessage").getAsString();
        } else {
            // This is the fallback share text used when the payload gives none. shareSubject below
            // follows the same pattern with its own default.
            model.shareMessage = "#makeupgenius";
        }

        // shareSubject
        if (jsonObject.has("shareSubject")) {
            model.shareSubject = jsonObject.get("shareSubject").getAsString();
        } else {
            model.shareSubject = "Makeup Genius";
        }

        return model;
    }
}
