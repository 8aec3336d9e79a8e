package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;

import java.lang.reflect.Type;

/**
 * This takes the same two input forms as categories. A bare id string is a reference resolved from
 * the shared pool, and a full object fills the pooled instance for its id.
 */
public class DesignerModelDeserializer implements JsonDeserializer<DesignerModel> {

    private static final String TAG = "DesModDeserialize";

    private SerializationObjects serializationObjects;

    public DesignerModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public DesignerModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                                                        throws JsonParseException {
        // This method is called every time that a designer model object is parsed

        DesignerModel model = null;

        if (json.isJsonPrimitive()) {
            // If we get here, we've found a serialized referenced
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            // A reference returns without touching any fields. The designer gets its data only
            // where its full object appears in the response.
            model = this.serializationObjects.getDesignerModel(primitive.getAsString());

            return model;
        }

        // If we've made it to this point it means that json is a json object containing the JSON for the object,
        // not a reference to the JSON object.

        if (!json.isJsonObject())
        {
            // If this isn't an object then I don't have any idea what's going on.  We should never get here.
            throw new JsonParseException("Unexpected JSON type: " + json.getClass().getSimpleName());
        }

        JsonObject jsonObject = json.getAsJsonObject();


        // Try to resolve if we've seen this designer before
        model = this.serializationObjects.getDesignerModel(jsonObject.get("_id").getAsString());


        // Now that the shell object is in the referenceable pool, we can populate data
        model.dateModified = SerializationUtils.parseDate(jsonObject.get("dateModified").getAsString());
        model.name = jsonObject.get("name").getAsString();
        if (jsonObject.has("thumbnail")) {
            model.thumbnail = jsonObject.get("thumbnail").getAsString();
        } else {
            Log.w(TAG, "Missing thumbnail for designer " + model.name);
        }

        // about is required, while a missing thumbnail is only logged. Lessons and looks go
        // through the LessonModel and LookModel adapters registered for the same parse, which
        // share this pool.
        model.about = jsonObject.get("about").getAsString();
        model.lessons = context.deserialize(jsonObject.get("lessons"), LessonModel[].class);
        model.looks = context.deserialize(jsonObject.get("looks"), LookModel[].class);

        return model;
    }
}
