/*
 * Reads one look tab definition into a new LookTabModel. Unlike the lesson, look and product
 * readers, it does not pool tabs by identifier and accepts only a JSON object. The tabType string
 * decides which extra field is filled: a tag set for "Tags", a designer resolved through the
 * shared SerializationObjects registry for "Designer", and nothing for "All".
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.makeupgeniusandroid.datamodels.LookTabModel;

import java.lang.reflect.Type;
import java.util.Set;

public class LookTabModelDeserializer implements JsonDeserializer<LookTabModel> {

    public LookTabModelDeserializer(SerializationObjects serializationObjects) {
        this.serializationObjects = serializationObjects;
    }

    @Override
    public LookTabModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jsonObject = json.getAsJsonObject();

        LookTabModel result = new LookTabModel();
        result.identifier = jsonObject.get("_id").getAsString();

        JsonElement tabType = jsonObject.get("tabType");
        String tabTypeStr = tabType.getAsString();
        // Matching is exact and case-sensitive; any other value, such as "tags", leaves tabType,
        // tags and designer unassigned by this method.
        if (tabTypeStr.equals("Tags"))
        {
            result.tabType = LookTabModel.LooksTabType.LooksTabTypeTags;
            result.tags = context.deserialize(jsonObject.get("tags"), Set.class);
        }
        else if (tabTypeStr.equals("All"))
        {
            result.tabType = LookTabModel.LooksTabType.LooksTabTypeAll;
        }
        else if (tabTypeStr.equals("Designer"))
        {
            result.tabType = LookTabModel.LooksTabType.LooksTabTypeDesigner;
            // Only the designer's id is read, so the tab gets the registry's shared designer,
            // which may hold nothing but its identifier until that designer's own data is read.
            result.designer = serializationObjects.getDesignerModel(jsonObject.get("designerId").getAsString());
        }

        // displayName and enabled are required for every tab type, including ones that matched no
        // branch above.
        JsonElement displayName = jsonObject.get("displayName");
        result.displayName = displayName.getAsString();

        JsonElement enabled = jsonObject.get("enabled");
        result.enabled = enabled.getAsBoolean();

        return result;
    }

    private SerializationObjects serializationObjects;

}
