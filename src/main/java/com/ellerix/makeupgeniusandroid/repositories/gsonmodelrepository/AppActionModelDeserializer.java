/*
 * Converts one startup app action JSON object into an AppActionModel. GsonModelRepositoryManager
 * registers this converter when it parses the startup app action download. Only keys that are
 * present are copied, and the verb string is reduced to the Verb enum.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.makeupgeniusandroid.datamodels.AppActionModel;

import java.lang.reflect.Type;

public class AppActionModelDeserializer implements JsonDeserializer<AppActionModel> {

    @Override
    public AppActionModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                                                        throws JsonParseException {
        // This method is called every time that an app action model object is parsed

        JsonObject jsonObject = json.getAsJsonObject();

        // A fresh model is built on every call, so any key that is absent leaves its field at the
        // value AppActionModel starts with.
        AppActionModel model = new AppActionModel();
        if (jsonObject.has("_id")) model.identifier = jsonObject.get("_id").getAsString();
        if (jsonObject.has("text")) model.text = jsonObject.get("text").getAsString();
        if (jsonObject.has("okAction")) model.okAction= jsonObject.get("okAction").getAsString();
        if (jsonObject.has("allowCancel")) model.allowCancel = jsonObject.get("allowCancel").getAsBoolean();
        if (jsonObject.has("maxDisplay")) model.maxDisplay = jsonObject.get("maxDisplay").getAsInt();

        // Unknown is set first, so a missing verb, or any value other than the exact,
        // case-sensitive "message" (for example "Message" or "link"), ends up as Unknown.
        model.verb = AppActionModel.Verb.Unknown;
        if (jsonObject.has("verb") && jsonObject.get("verb").getAsString().equals("message"))
            model.verb = AppActionModel.Verb.Message;

        return model;
    }
}
