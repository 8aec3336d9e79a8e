/*
 * Turns one JSON category into a CategoryModel. The input may be a full object or a bare id
 * string. Both forms are resolved through the shared SerializationObjects registry. Nested parent,
 * subcategory and product entries are sent back through the Gson context, so the adapters
 * registered for those types handle them, including further id references.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.lorealparisandroid.datamodels.CategoryModel;
import com.ellerix.lorealparisandroid.datamodels.ProductModel;

import java.lang.reflect.Type;

public class CategoryModelDeserializer implements JsonDeserializer<CategoryModel> {

	private static final String TAG = "CatModDeserializer";

	private SerializationObjects serializationObjects;

	public CategoryModelDeserializer(SerializationObjects serializationObjects) {
		this.serializationObjects = serializationObjects;
	}

	@Override
	public CategoryModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		CategoryModel category = null;
		// A bare string is treated as an id reference: the model is looked up by id and returned
		// without filling any fields.
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			String id = primitive.getAsString();
			category = serializationObjects.getCategoryModel(id);
		} else if (json.isJsonObject()) {
			JsonObject jsonObject = json.getAsJsonObject();
			// The fields "_id", "dateModified", "name" and "products" are read without a has()
			// check, so each must be present in a full object.
			String categoryId = jsonObject.get("_id").getAsString();
			category = serializationObjects.getCategoryModel(categoryId);

			String dateModified = jsonObject.get("dateModified").getAsString();
			// The date text is converted by SerializationUtils.parseDate.
			category.dateModified = SerializationUtils.parseDate(dateModified);

			category.name = jsonObject.get("name").getAsString();
			if (jsonObject.has("thumbnail")) {
				category.thumbnail = jsonObject.get("thumbnail").getAsString();
			} else {
				Log.w(TAG, "Missing thumbnail for category " + category.name);
			}

			// "order" may be absent, which logs a warning, or JSON null, which is skipped
			// silently; in both cases the model's order is left as it was.
			if (jsonObject.has("order")) {
				JsonElement json_order = jsonObject.get("order");
				if (!json_order.isJsonNull()) {
					category.order = jsonObject.get("order").getAsInt();
				}
			} else {
				Log.w(TAG, "Missing order for category " + category.name);
			}
            // Unlike "order", "renderOrder" is optional with no warning when absent.
            if (jsonObject.has("renderOrder")) {
                category.renderOrder = jsonObject.get("renderOrder").getAsInt();
            }

			// Each entry may be an id or a full object; the registered CategoryModel adapter
			// handles either form again.
			category.parentCategory = context.deserialize(jsonObject.get("parentCategory"), CategoryModel.class);
			category.subcategories = context.deserialize(jsonObject.get("subCategories"), CategoryModel[].class);

			// Products whose "variants" array is empty are dropped before deserializing. For
			// example, three products where one has "variants": [] give a products array of length
			// two. Every product entry must be an object with a "variants" array.
			JsonArray jsonProductsArray = jsonObject.get("products").getAsJsonArray();
			JsonArray newArray = new JsonArray();
			for (JsonElement arrayEntry : jsonProductsArray) {
				JsonObject productObject = arrayEntry.getAsJsonObject();
				JsonArray jsonVariantsArray = productObject.get("variants").getAsJsonArray();
				if (jsonVariantsArray.size() > 0) {
					newArray.add(arrayEntry);
				}
			}

			category.products = context.deserialize(newArray, ProductModel[].class);
	    } else {
            // Arrays and JSON null fall through to this branch and fail the whole parse.
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return category;
	}
}
