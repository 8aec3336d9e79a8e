/*
 * Maps one country entry to a CountryModel with required name and code strings, and passes the app
 * data through the Gson context. parseCountriesListResponse registers no CountryAppDataModel
 * adapter, so there "app" falls to Gson's reflective mapping. In parseMonolithicResponse it goes
 * to CountryAppDataModelDeserializer.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.CountryModel;

import java.lang.reflect.Type;

public class CountryModelDeserializer implements JsonDeserializer<CountryModel> {

    @Override
    public CountryModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                                            throws JsonParseException {
        // This method is called every time that a country model object is parsed

        JsonObject jsonObject = json.getAsJsonObject();

        CountryModel model = new CountryModel();

        model.name = jsonObject.get("name").getAsString();
        // refresh compares this code with the requested country to decide whether a cached
        // monolithic response must be parsed again.
        model.code = jsonObject.get("code").getAsString();
        model.appData = context.deserialize(jsonObject.get("app"), CountryAppDataModel.class);

        return model;
    }
}
