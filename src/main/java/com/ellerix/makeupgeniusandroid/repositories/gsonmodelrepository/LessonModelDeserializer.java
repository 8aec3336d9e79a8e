/*
 * Turns lesson JSON into LessonModel instances that are shared by identifier through a
 * SerializationObjects registry. A bare string is treated as a reference and returns the
 * registry's instance for that id. A full object fetches that same instance and fills its fields
 * in place, so a reference read before the full definition ends up pointing at the completed
 * lesson. The nested designer and slides are handed back to the Gson context.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonSlideModel;

import java.lang.reflect.Type;

public class LessonModelDeserializer implements JsonDeserializer<LessonModel> {

    public LessonModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public LessonModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        LessonModel result = null;

        // A string such as "abc" only looks up or creates the shared lesson with that id; none of
        // its other fields are touched.
        if (json.isJsonPrimitive())
        {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            result = serializationObjects.getLessonModel(jsonPrimitive.getAsString());
        }
        else if (json.isJsonObject())
        {
            JsonObject jsonObject = json.getAsJsonObject();

            // _id, dateModified and name must be present, because JsonObject.get returns null for
            // a missing member and the getAs call that follows then fails.
            result = serializationObjects.getLessonModel(jsonObject.get("_id").getAsString());

            JsonElement dateModified = jsonObject.get("dateModified");
            result.dateModified = SerializationUtils.parseDate(dateModified.getAsString());

            JsonElement name = jsonObject.get("name");
            result.name = name.getAsString();

            // A missing or JSON-null order is skipped, leaving whatever order the shared instance
            // already had.
            if (jsonObject.has("order")) {
                JsonElement order = jsonObject.get("order");
                if (!order.isJsonNull()) {
                    result.order = jsonObject.get("order").getAsInt();
                }
            }

            JsonElement designer = jsonObject.get("designer");
            result.designer = context.deserialize(designer, DesignerModel.class);

            JsonElement slides = jsonObject.get("slides");
            result.slides = context.deserialize(slides, LessonSlideModel[].class);
        }
        else
        {
            // Arrays and any other element kinds end here; for an array the message reads
            // "Unexpected JSON type: JsonArray".
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        return result;
    }

    private SerializationObjects serializationObjects;
}
