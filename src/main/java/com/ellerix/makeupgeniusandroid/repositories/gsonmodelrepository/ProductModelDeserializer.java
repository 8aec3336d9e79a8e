/*
 * Turns product JSON into ProductModel instances pooled by identifier in SerializationObjects,
 * using a string as a reference and a full object to fill the shared instance in place. Besides
 * copying scalar fields, it reads the category and the variant array through the Gson context. It
 * then points each variant back at its product, which links a product and its variants in both
 * directions. A missing thumbnail or order only logs a warning, while the other unguarded keys
 * must be present.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.lang.reflect.Type;

public class ProductModelDeserializer implements JsonDeserializer<ProductModel> {

    private static final String TAG = "ProdModDeserializer";

    public ProductModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public ProductModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        ProductModel result = null;

        if (json.isJsonPrimitive())
        {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            result = serializationObjects.getProductModel(jsonPrimitive.getAsString());
        }
        else if (json.isJsonObject())
        {
            JsonObject jsonObject = json.getAsJsonObject();

            result = serializationObjects.getProductModel(jsonObject.get("_id").getAsString());

            JsonElement dateModified = jsonObject.get("dateModified");
            result.dateModified = SerializationUtils.parseDate(dateModified.getAsString());

            JsonElement name = jsonObject.get("name");
            result.name = name.getAsString();

            if (jsonObject.has("thumbnail")) {
                JsonElement thumbnail = jsonObject.get("thumbnail");
                result.thumbnail = thumbnail.getAsString();
            } else {
                Log.w(TAG, "Missing thumbnail for product " + result.name);
            }

            if (jsonObject.has("order")) {
                JsonElement order = jsonObject.get("order");
                if (!order.isJsonNull()) {
                    result.order = jsonObject.get("order").getAsInt();
                }
            } else {
                Log.w(TAG, "Missing order for product " + result.name);
            }

            // Unlike in the look and variant readers, description is required here.
            JsonElement description = jsonObject.get("description");
            result.description = description.getAsString();

            JsonElement category = jsonObject.get("category");
            // The category is delegated to Gson, so the value here is read by whatever adapter is
            // used for CategoryModel.
            result.category = context.deserialize(category, CategoryModel.class);

            JsonElement variants = jsonObject.get("variants");
            result.variants = context.deserialize(variants, ProductVariantModel[].class);

            // The back-link is set after the whole array is built. variants must therefore
            // deserialize to a non-null array, because the loop walks it directly.
            for (ProductVariantModel productVariantModel : result.variants)
            {
                productVariantModel.product = result;
            }

            // checkoutUrl is optional; when it is absent, any earlier value on the shared product
            // stays.
            if (jsonObject.has("checkoutUrl"))
            {
                JsonElement checkoutUrl = jsonObject.get("checkoutUrl");
                result.checkoutUrl = checkoutUrl.getAsString();
            }
        }
        else
        {
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return result;
    }

    private SerializationObjects serializationObjects;
}
