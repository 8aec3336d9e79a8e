/*
 * Reads product variant JSON into ProductVariantModel instances pooled by identifier in
 * SerializationObjects. A string returns the shared variant for that id, and a full object fills
 * that same instance. Most fields are copied directly, render parameters are kept as raw JSON
 * text, scan codes become a string array, and metadata goes through the Gson context. The product
 * back-reference is not set here; ProductModelDeserializer assigns it after reading a product's
 * variant array.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantMetaDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProductVariantModelDeserializer implements JsonDeserializer<ProductVariantModel> {

    private static final String TAG = "ProdVarModDeserializer";

    public ProductVariantModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public ProductVariantModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        ProductVariantModel result = null;

        if (json.isJsonPrimitive())
        {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            result = serializationObjects.getProductVariantModel(jsonPrimitive.getAsString());
        }
        else if (json.isJsonObject())
        {
            JsonObject jsonObject = json.getAsJsonObject();

            result = serializationObjects.getProductVariantModel(jsonObject.get("_id").getAsString());

            // The key is upper-case "SKU"; lookups are case-sensitive, so a "sku" key would count
            // as missing.
            JsonElement sku = jsonObject.get("SKU");
            result.sku = sku.getAsString();

            JsonElement dateModified = jsonObject.get("dateModified");
            result.dateModified = SerializationUtils.parseDate(dateModified.getAsString());

            JsonElement name = jsonObject.get("name");
            result.name = name.getAsString();

            if (jsonObject.has("thumbnail")) {
                JsonElement thumbnail = jsonObject.get("thumbnail");
                result.thumbnail = thumbnail.getAsString();
            } else {
                Log.w(TAG, "Missing thumbnail for variant " + result.name);
            }

            if (jsonObject.has("description"))
            {
                JsonElement description = jsonObject.get("description");
                result.description = description.getAsString();
            }

            // Stored as the integer from priceInCents with no conversion; for example 1299 stays
            // 1299 and is paired with the currencyCode read next.
            JsonElement price = jsonObject.get("priceInCents");
            result.price = price.getAsInt();

            JsonElement currencyCode = jsonObject.get("currencyCode");
            result.currencyCode = currencyCode.getAsString();

            // Unlike in the look and product readers, a missing order is not logged; the earlier
            // value simply stays.
            if (jsonObject.has("order")) {
                JsonElement order = jsonObject.get("order");
                if (!order.isJsonNull()) {
                    result.order = jsonObject.get("order").getAsInt();
                }
            }

            // variantColor is required and is copied as a string without parsing.
            JsonElement variantColor = jsonObject.get("variantColor");
            result.variantColor = variantColor.getAsString();

            if (jsonObject.has("swatchThumbnail"))
            {
                JsonElement swatchThumbnail = jsonObject.get("swatchThumbnail");
                result.swatchThumbnail = swatchThumbnail.getAsString();
            }

            // renderParameters must be present and must be an array, and each of its entries must
            // be a JSON object.
            JsonArray renderParameters = jsonObject.get("renderParameters").getAsJsonArray();
            if (renderParameters != null) {
                // The list is presized to the array length and replaces any earlier list on the
                // shared variant.
                result.renderParameters = new ArrayList<>(renderParameters.size());
                for (JsonElement renderParameter : renderParameters) {
                    // Each object is re-serialized to compact JSON text, so {"a": 1} is stored as
                    // the string {"a":1}.
                    String renderParameterStr = renderParameter.getAsJsonObject().toString();
                    result.renderParameters.add(renderParameterStr);
                }
            }

            JsonElement metaData = jsonObject.get("metadata");
            result.metaData = context.deserialize(metaData, ProductVariantMetaDataModel.class);

            // scanCodes is required; ["123","456"] becomes a String[2], and an empty array gives a
            // zero-length array. Numeric entries are turned into their text by getAsString.
            JsonArray jsonScanCodes = jsonObject.get("scanCodes").getAsJsonArray();
            String[] scanCodes = new String[jsonScanCodes.size()];
            for (int i = 0; i < scanCodes.length; i++)
            {
                scanCodes[i] = jsonScanCodes.get(i).getAsString();
            }
            result.scanCodes = scanCodes;

            if (jsonObject.has("facebookObjectId")) {
                JsonElement facebookObjectId = jsonObject.get("facebookObjectId");
                result.facebookObjectId = facebookObjectId.getAsString();
            }
        }
        else
        {
            // Only strings and objects are accepted; an array ends here with "Unexpected JSON
            // type: JsonArray".
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return result;
    }

    private SerializationObjects serializationObjects;
}
