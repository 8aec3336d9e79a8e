/*
 * Keeps one model instance per identifier for each of six model types, so deserializers that share
 * this object resolve the same id to the same Java object. Each getter looks the id up in its own
 * map. On a miss it creates an instance that holds only that identifier and stores it before
 * returning, and later calls return that stored object, so filling it in place updates every
 * holder. The maps are separate per type, so a look and a product with the same id string stay
 * distinct objects.
 */
package com.ellerix.makeupgeniusandroid.repositories.gsonmodelrepository;

import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DesignerModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.util.HashMap;
import java.util.Map;

public class SerializationObjects {

    /**
     * Example: calling getCategoryModel("x") twice creates one CategoryModel on the first call and
     * returns the same object on the second; the getter never resets an existing entry's fields.
     */
    CategoryModel getCategoryModel(String identifier)
    {
        CategoryModel result = this.categoryModels.get(identifier);
        if (result == null)
        {
            result = new CategoryModel();
            result.identifier = identifier;
            this.categoryModels.put(identifier, result);
        }

        return result;
    }

    DesignerModel getDesignerModel(String identifier)
    {
        DesignerModel result = this.designerModels.get(identifier);
        if (result == null)
        {
            result = new DesignerModel();
            result.identifier = identifier;
            this.designerModels.put(identifier, result);
        }

        return result;
    }

    LessonModel getLessonModel(String identifier)
    {
        LessonModel result = this.lessonModels.get(identifier);
        if (result == null)
        {
            result = new LessonModel();
            result.identifier = identifier;
            this.lessonModels.put(identifier, result);
        }

        return result;
    }

    LookModel getLookModel(String identifier)
    {
        LookModel result = this.lookModels.get(identifier);
        if (result == null)
        {
            result = new LookModel();
            result.identifier = identifier;
            this.lookModels.put(identifier, result);
        }

        return result;
    }

    ProductModel getProductModel(String identifier)
    {
        ProductModel result = this.productModels.get(identifier);
        if (result == null)
        {
            result = new ProductModel();
            result.identifier = identifier;
            this.productModels.put(identifier, result);
        }

        return result;
    }

    ProductVariantModel getProductVariantModel(String identifier)
    {
        ProductVariantModel result = this.productVariantModels.get(identifier);
        if (result == null)
        {
            result = new ProductVariantModel();
            result.identifier = identifier;
            this.productVariantModels.put(identifier, result);
        }

        return result;
    }

    /**
     * No code here removes entries, so every model looked up stays reachable for as long as this
     * registry is.
     */
    private Map<String, CategoryModel> categoryModels = new HashMap<>();
    private Map<String, DesignerModel> designerModels = new HashMap<>();
    private Map<String, LessonModel> lessonModels = new HashMap<>();
    private Map<String, LookModel> lookModels = new HashMap<>();
    private Map<String, ProductModel> productModels = new HashMap<>();
    private Map<String, ProductVariantModel> productVariantModels = new HashMap<>();
}
