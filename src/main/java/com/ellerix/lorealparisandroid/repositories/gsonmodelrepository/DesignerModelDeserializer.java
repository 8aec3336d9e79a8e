/*
 * Turns one JSON designer into a DesignerModel. The input may be a full object or a bare id
 * string. Both forms are resolved through the shared SerializationObjects registry. The designer's
 * lessons and looks are passed back through the Gson context, so their registered adapters can
 * resolve the id references inside them.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.lorealparisandroid.datamodels.DesignerModel;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;
import com.ellerix.lorealparisandroid.datamodels.LookModel;

import java.lang.reflect.Type;

public class DesignerModelDeserializer implements JsonDeserializer<DesignerModel> {

	private static final String TAG = "DesModDeserialize";

	private SerializationObjects serializationObjects;

	public DesignerModelDeserializer(SerializationObjects serializationObjects) {
		this.serializationObjects = serializationObjects;
	}

	@Override
	public DesignerModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        DesignerModel designer;

		// A bare string is treated as an id reference, and the model is returned exactly as the
		// registry holds it.
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			String id = primitive.getAsString();
            designer = serializationObjects.getDesignerModel(id);
        } else if (json.isJsonObject()) {

			JsonObject jsonObject = json.getAsJsonObject();
			// "_id", "dateModified", "name", "about", "lessons" and "looks" are read without
			// checks and must be present.
			String designerId = jsonObject.get("_id").getAsString();
			designer = serializationObjects.getDesignerModel(designerId);

			String dateModified = jsonObject.get("dateModified").getAsString();
			designer.dateModified = SerializationUtils.parseDate(dateModified);

			designer.name = jsonObject.get("name").getAsString();
			// Only the thumbnail is optional; a missing one logs a warning and leaves the field
			// unchanged.
			if (jsonObject.has("thumbnail")) {
				designer.thumbnail = jsonObject.get("thumbnail").getAsString();
			} else {
				Log.w(TAG, "Missing thumbnail for designer " + designer.name);
			}

			designer.about = jsonObject.get("about").getAsString();
			// A lesson may refer back to its designer by id, and the LessonModel adapter resolves
			// that id through the same registry.
			designer.lessons = context.deserialize(jsonObject.get("lessons"), LessonModel[].class);
			designer.looks = context.deserialize(jsonObject.get("looks"), LookModel[].class);
        } else {
            // Arrays and JSON null are rejected, which aborts the whole Gson parse.
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return designer;

	}
}
