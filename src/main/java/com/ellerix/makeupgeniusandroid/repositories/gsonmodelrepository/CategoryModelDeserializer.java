package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;

import java.lang.reflect.Type;

/**
 * Category JSON comes either as a full object or as a bare id string that points at a category
 * defined elsewhere. Both forms go through the shared SerializationObjects pool, so each id maps
 * to the pooled CategoryModel.
 */
public class CategoryModelDeserializer implements JsonDeserializer<CategoryModel> {

    private static final String TAG = "CatModDeserializer";


    private SerializationObjects serializationObjects;

    /**
     * parseMonolithicResponse builds a fresh pool for each response and hands the same one to
     * every pooled deserializer, so ids from one response never meet those of another.
     */
    public CategoryModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public CategoryModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                                                        throws JsonParseException {
        // This method is called every time that a category model object is parsed

        CategoryModel model = null;

        if (json.isJsonPrimitive()) {
            // If we get here, we've found a serialized referenced
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            // A reference returns at once and fills no fields. The object gets its data only where
            // its full JSON appears, whether that comes earlier or later in the response.
            model = this.serializationObjects.getCategoryModel(primitive.getAsString());
            return model;
        }

        // If we've made it to this point it means that json is a json object containing the JSON for the object,
        // not a reference to the JSON object.

        if (!json.isJsonObject()) {
            // If this isn't an object then I don't have any idea what's going on.  We should never get here.
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        // _id, dateModified, name and products are required keys, and every product must be an
        // object with a variants array. JsonObject.get returns null for a missing key, and the
        // chained call then throws.
        JsonObject jsonObject = json.getAsJsonObject();

        // Try to resolve if we've seen this category before
        model = this.serializationObjects.getCategoryModel(jsonObject.get("_id").getAsString());

        // Now that the shell object is in the referenceable pool, we can populate data
        model.dateModified = SerializationUtils.parseDate(jsonObject.get("dateModified").getAsString());
        model.name = jsonObject.get("name").getAsString();

        if (jsonObject.has("thumbnail")) {
            model.thumbnail = jsonObject.get("thumbnail").getAsString();
        } else {
            Log.w(TAG, "Missing thumbnail for category " + model.name);
        }

        if (jsonObject.has("order")) {
            JsonElement element = jsonObject.get("order");
            // An explicit JSON null leaves order at its default just like a missing key, but only
            // the missing key is logged.
            if (!element.isJsonNull()) {
                model.order = jsonObject.get("order").getAsInt();
            }
        } else {
            Log.w(TAG, "Missing order for category " + model.name);
        }

        if (jsonObject.has("renderOrder")) {
            model.renderOrder = jsonObject.get("renderOrder").getAsInt();
        }

        // Parse the reference to the parent category.  If we've seen this object before, the deserialize call will handle
        // returning a reference to the original object
        model.parentCategory = context.deserialize(jsonObject.get("parentCategory"), CategoryModel.class);

        // Parse array of subcategories.  If we've seen the objects before, the deserialize call will return the
        // original objects rather than new ones.
        model.subcategories = context.deserialize(jsonObject.get("subCategories"), CategoryModel[].class);

        // Remove products that have zero variants from the list
        JsonArray products = jsonObject.get("products").getAsJsonArray();
        // Filtering happens on the raw JSON, so products with zero variants are never deserialized
        // from this list at all.
        JsonArray filteredProducts = new JsonArray();
        for (JsonElement e : products) {
            JsonArray variants = e.getAsJsonObject().get("variants").getAsJsonArray();
            if (variants.size() > 0)
                filteredProducts.add(e);
        }

        // Parse array of products.  If we've seen these products before, the deserialize call will return references to
        // the initially completely-inflated products.  This may actually be a contraindication because only the
        // direct reference should have the first, full detailed copy of the product but that's going to have to be
        // managed by the higher level code.
        model.products = context.deserialize(filteredProducts, ProductModel[].class);

        // type
        if (jsonObject.has("type")) {
            // Only the exact string "link" makes a link category, and any other type value is
            // normal. The link URLs are read only when a type key exists, so they are ignored on
            // an untyped category.
            if (jsonObject.get("type").getAsString().equals("link")) model.type = CategoryModel.CategoryType.CategoryTypeLink;
            else model.type = CategoryModel.CategoryType.CategoryTypeNormal;
            if (jsonObject.has("appLinkUrl")) model.appLinkUrl = jsonObject.get("appLinkUrl").getAsString();
            if (jsonObject.has("storeLinkUrl")) model.storeLinkUrl = jsonObject.get("storeLinkUrl").getAsString();
        } else {
            model.type = CategoryModel.CategoryType.CategoryTypeNormal;
        }

        if (jsonObject.has("verb")) model.verb = jsonObject.get("verb").getAsString();

        return model;
    }
}
