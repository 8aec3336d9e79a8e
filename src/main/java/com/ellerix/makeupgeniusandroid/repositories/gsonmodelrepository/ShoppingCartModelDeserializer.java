/*
 * Maps a shopping cart JSON object to a new ShoppingCartModel without using the identifier
 * registry. url and protocol are copied only when present, and the required cartType string is
 * translated to one of four ShoppingCartType values.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ellerix.makeupgeniusandroid.datamodels.ShoppingCartModel;

import java.lang.reflect.Type;

public class ShoppingCartModelDeserializer implements JsonDeserializer<ShoppingCartModel> {
    @Override
    public ShoppingCartModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The input must be a JSON object; getAsJsonObject throws IllegalStateException for any
        // other element.
        JsonObject jsonObject = json.getAsJsonObject();
        ShoppingCartModel shoppingCartModel = new ShoppingCartModel();

        if(jsonObject.has("url")) {
            JsonElement url = jsonObject.get("url");
            shoppingCartModel.url = url.getAsString();
        }

        if(jsonObject.has("protocol")) {
            JsonElement protocol = jsonObject.get("protocol");
            shoppingCartModel.protocol = protocol.getAsString();
        }

        JsonElement cartType = jsonObject.get("cartType");
        String cartTypeStr = cartType.getAsString();
        // Matching is exact, so "E-Retail" or an unknown value matches no branch and leaves
        // cartType unassigned, while a missing cartType key fails earlier, on getAsString.
        if (cartTypeStr.equals("e-retail"))
        {
            shoppingCartModel.cartType = ShoppingCartModel.ShoppingCartType.ShoppingCartTypeERetail;
        }
        else if (cartTypeStr.equals("e-commerce"))
        {
            shoppingCartModel.cartType = ShoppingCartModel.ShoppingCartType.ShoppingCartTypeECommerce;
        }
        else if (cartTypeStr.equals("direct-link"))
        {
            shoppingCartModel.cartType = ShoppingCartModel.ShoppingCartType.ShoppingCartTypeDirectLink;
        }
        else if (cartTypeStr.equals("none"))
        {
            shoppingCartModel.cartType = ShoppingCartModel.ShoppingCartType.ShoppingCartTypeNone;
        }

        return shoppingCartModel;
    }
}
