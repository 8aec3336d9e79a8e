/*
 * Builds a new CountryModel from a JSON object. It copies the name and code and sends the nested
 * "app" object to the CountryAppDataModel adapter through the context.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.CountryModel;

import java.lang.reflect.Type;

public class CountryModelDeserializer implements JsonDeserializer<CountryModel> {

	@Override
	public CountryModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jsonObject = json.getAsJsonObject();

		CountryModel country = new CountryModel();

		country.name = jsonObject.get("name").getAsString();
		country.code = jsonObject.get("code").getAsString();
		// In parseCountriesListResponse no CountryAppDataModel adapter is registered, so there
		// Gson's default reflective mapping decodes "app".
		country.appData = context.deserialize(jsonObject.get("app"), CountryAppDataModel.class);

		return country;
	}
}
