/*
 * Builds LookModel instances from JSON with the same shared-by-identifier scheme: a string is a
 * reference resolved through SerializationObjects.getLookModel, and a full object fills that
 * shared instance in place. Optional fields are copied only when present. A missing thumbnail,
 * order or description is logged as a warning under the look's name instead of failing. Tags,
 * metadata, designer, product variants and render overrides are passed to the Gson context, so
 * each nested type is read by whatever adapter that Gson instance uses for it.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookMetaDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.makeupgeniusandroid.datamodels.RenderOverrideModel;

import java.lang.reflect.Type;
import java.util.Set;

public class LookModelDeserializer implements JsonDeserializer<LookModel> {

    private static final String TAG = "LookModelDeserializer";

    public LookModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public LookModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        LookModel result = null;

        if (json.isJsonPrimitive())
        {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            // In reference form the returned look may be a shell that holds only its identifier
            // until its full object is read.
            result = serializationObjects.getLookModel(jsonPrimitive.getAsString());
        }
        else if (json.isJsonObject())
        {
            JsonObject jsonObject = json.getAsJsonObject();

            // The instance is fetched before any field is read, so every later assignment lands on
            // the one shared look for this id.
            result = serializationObjects.getLookModel(jsonObject.get("_id").getAsString());

            if (jsonObject.has("facebookObjectId"))
            {
                JsonElement facebookObjectId = jsonObject.get("facebookObjectId");
                result.facebookObjectId = facebookObjectId.getAsString();
            }

            JsonElement dateModified = jsonObject.get("dateModified");
            result.dateModified = SerializationUtils.parseDate(dateModified.getAsString());

            JsonElement name = jsonObject.get("name");
            // name is assigned before the optional-field checks because their warnings include it;
            // a look with no name key fails here.
            result.name = name.getAsString();

            if (jsonObject.has("thumbnail")) {
                JsonElement thumbnail = jsonObject.get("thumbnail");
                result.thumbnail = thumbnail.getAsString();
            } else {
                Log.w(TAG, "Missing thumbnail for look " + result.name);
            }

            // A present but null order is skipped silently, while an absent one is logged; in both
            // cases the earlier value stays.
            if (jsonObject.has("order")) {
                JsonElement order = jsonObject.get("order");
                if (!order.isJsonNull()) {
                    result.order = jsonObject.get("order").getAsInt();
                }
            } else {
                Log.w(TAG, "Missing order for look " + result.name);
            }

            if (jsonObject.has("description")) {
                JsonElement description = jsonObject.get("description");
                result.description = description.getAsString();
            } else {
                Log.w(TAG, "Missing description for look " + result.name);
            }

            if (jsonObject.has("tags")) {
                JsonElement tags = jsonObject.get("tags");
                // Read as a raw Set, so the element types are whatever Gson chooses for untyped
                // JSON values.
                result.tags = context.deserialize(tags, Set.class);
            }

            if (jsonObject.has("metadata")) {
                JsonElement metaData = jsonObject.get("metadata");
                result.metaData = context.deserialize(metaData, LookMetaDataModel.class);
            }

            // The designer is read from the "author" key, not from "designer" as in lessons.
            JsonElement designer = jsonObject.get("author");
            result.designer = context.deserialize(designer, DesignerModel.class);

            // Each array element goes through the adapter that Gson uses for ProductVariantModel,
            // so elements may be id strings or full objects if that adapter accepts both.
            JsonElement productVariants = jsonObject.get("productVariants");
            result.productVariants = context.deserialize(productVariants, ProductVariantModel[].class);

            JsonElement renderOverrides = jsonObject.get("renderOverrides");
            result.renderOverrides = context.deserialize(renderOverrides, RenderOverrideModel[].class);
        }
        else
        {
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return result;
    }

    private SerializationObjects serializationObjects;

}
