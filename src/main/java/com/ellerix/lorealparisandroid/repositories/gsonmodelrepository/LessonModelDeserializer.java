/*
 * Turns one JSON lesson into a LessonModel. The input may be a full object or a bare id string.
 * Both forms are resolved through the shared SerializationObjects registry. The lesson's designer
 * and slides are deserialized through the Gson context, so a designer given only by id goes back
 * through the DesignerModel adapter and the same registry.
 */
package com.ellerix.lorealparisandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.lorealparisandroid.datamodels.DesignerModel;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;
import com.ellerix.lorealparisandroid.datamodels.LessonSlideModel;

import java.lang.reflect.Type;

public class LessonModelDeserializer implements JsonDeserializer<LessonModel> {

	private SerializationObjects serializationObjects;

	public LessonModelDeserializer(SerializationObjects serializationObjects) {
		this.serializationObjects = serializationObjects;
	}

	@Override
	public LessonModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        LessonModel lesson;
		// A bare string is an id reference, and the registry's model is returned without reading
		// any fields.
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			String id = primitive.getAsString();
            lesson = serializationObjects.getLessonModel(id);
        } else if (json.isJsonObject()) {
			JsonObject jsonObject = json.getAsJsonObject();
			// "_id", "dateModified", "name", "designer" and "slides" are read unchecked and must
			// be present.
			String lessonId = jsonObject.get("_id").getAsString();
			lesson = serializationObjects.getLessonModel(lessonId);

			String dateModified = jsonObject.get("dateModified").getAsString();
			lesson.dateModified = SerializationUtils.parseDate(dateModified);

			lesson.name = jsonObject.get("name").getAsString();
			// "order" is optional. Absent or JSON null leaves the value unchanged, and unlike in
			// the category adapter, no warning is logged.
			if (jsonObject.has("order")) {
				JsonElement json_order = jsonObject.get("order");
				if (!json_order.isJsonNull()) {
					lesson.order = jsonObject.get("order").getAsInt();
				}
			}

			lesson.designer = context.deserialize(jsonObject.get("designer"), DesignerModel.class);
			// Slides have no adapter registered in parseMonolithicResponse, so Gson maps them
			// reflectively.
			lesson.slides = context.deserialize(jsonObject.get("slides"), LessonSlideModel[].class);
        } else {
            // Arrays and JSON null are rejected, which aborts the whole parse.
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }
        return lesson;
	}

}
