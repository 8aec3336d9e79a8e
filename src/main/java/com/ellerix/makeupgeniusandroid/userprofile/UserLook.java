/*
 * Holds one makeup look as a name, a thumbnail, a date and a list of product variants, optionally
 * wrapping the LookModel it came from. Adding a variant replaces any variant of the same category.
 * Both add and remove send analytics events and publish on the current-look-variants-changed path
 * of the property tree. Custom serialization stores only the name, thumbnail, date and variant
 * ids, and rebuilds the variant list from the data-model manager when the look is read back.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class UserLook implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "UserLook";

    private String name;

    private String thumbnail;

    private List<ProductVariantModel> productVariants;

    private Date dateAdded;

    /**
     * Set only by the LookModel constructors and the copy constructor. writeObject does not store
     * it, so a deserialized look has it null and isProLook returns false.
     */
    private LookModel innerLook;

    public UserLook() {
        // Delegates to the name-and-thumbnail constructor, giving a null name and thumbnail, an
        // empty variant list and the current time as the date.
        this(null, null, null);
    }

    public UserLook(LookModel look) {
        // Copies the look's own variants. The look must not be null, since its fields are read
        // directly.
        this(look, Lists.newArrayList(look.productVariants));
    }

    public UserLook(LookModel look, Iterable<ProductVariantModel> productVariants) {
        this.name = look.name;
        this.thumbnail = look.thumbnail;

        if (productVariants != null) {
            this.productVariants = Lists.newArrayList(productVariants);
        } else {
            this.productVariants = new ArrayList<ProductVariantModel>();
        }

        // Unlike the name-based constructor, the date comes from the look's modification date
        // rather than the current time.
        this.dateAdded = look.dateModified;

        this.innerLook = look;
    }

    public UserLook(String name, String thumbnail, Iterable<ProductVariantModel> productVariants) {
        this.name = name;
        this.thumbnail = thumbnail;

        if (productVariants != null) {
            this.productVariants = Lists.newArrayList(productVariants);
        } else {
            this.productVariants = new ArrayList<ProductVariantModel>();
        }

        this.dateAdded = new Date();

        this.innerLook = null;
    }

    public UserLook(UserLook otherUserLook) {
        this.name = otherUserLook.name;
        this.thumbnail = otherUserLook.thumbnail;

        if (otherUserLook.productVariants != null) {
            // Shallow copy: the new list is independent but holds the same variant objects, and
            // innerLook is shared with the source.
            this.productVariants = Lists.newArrayList(otherUserLook.productVariants);
        } else {
            this.productVariants = new ArrayList<ProductVariantModel>();
        }

        // Requires a non-null date on the source look.
        this.dateAdded = new Date(otherUserLook.dateAdded.getTime());

        this.innerLook = otherUserLook.innerLook;
    }

    public List<String> lorealVariantIds() {
        // Lists.transform returns a live view, so the result follows later edits to
        // productVariants until setProductVariants reassigns the field.
        return Lists.transform(productVariants, new Function<ProductVariantModel, String>() {
            @Override
            public String apply(ProductVariantModel productVariant) {
                return productVariant.identifier;
            }
        });
    }

    public List<String> elleRixId() {
        return Lists.transform(productVariants, new Function<ProductVariantModel, String>() {
            @Override
            public String apply(ProductVariantModel productVariant) {
                return productVariant.identifier;
            }
        });
    }

    public void addProductVariant(ProductVariantModel productVariant) {
        Log.v(TAG, "UserLook.addProductVariant");
        if (productVariant == null) {
            Log.w(TAG, "Attempting to add nil product variant");
            return;
        }


        // Requires the variant's product and category to be non-null. Any variant of the same
        // category is dropped first, with a removal event for its id. For example, adding B of
        // category C while A of C is present leaves B but not A.
        ProductVariantModel existingVariantOfCategory = findProductVariantOfCategory(productVariant.product.category);
        if (existingVariantOfCategory != null) {
            // Track removal of existing product variant
            Map<String, Object> properties = ImmutableMap.<String, Object>of("ProductIds", new JSONArray().put(existingVariantOfCategory.identifier));
            IMAnalytics.TrackEvent("ProductTrack-RemoveProducts", properties);

            productVariants.remove(existingVariantOfCategory);
        }

        // Track variant added
        Map<String, Object> properties = ImmutableMap.<String, Object>of("ProductIds", new JSONArray().put(productVariant.identifier));
        IMAnalytics.TrackEvent("ProductTrack-AddProducts", properties);

        productVariants.add(productVariant);
        // Listeners receive the added variant as the value.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", productVariant);
    }

    public void removeProductVariant(ProductVariantModel productVariant) {
        Log.v(TAG, "UserLook.removeProductVariant");
        if (productVariant == null) {
            Log.w(TAG, "Attempting to remove nil product variant");
            return;
        }

        // Track variant removed
        Map<String, Object> properties = ImmutableMap.<String, Object>of("ProductIds", new JSONArray().put(productVariant.identifier));
        // The removal event is sent and the change is published even if the variant was not in the
        // list.
        IMAnalytics.TrackEvent("ProductTrack-RemoveProducts", properties);

        productVariants.remove(productVariant);
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", productVariant);
    }

    public boolean isProLook() {
        return (innerLook != null);
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        Preconditions.checkNotNull(newName);
        this.name = newName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String newThumbnail) {
        thumbnail = newThumbnail;
    }

    public Iterable<ProductVariantModel> getProductVariants() {
        return productVariants;
    }

    public void setProductVariants(List<ProductVariantModel> newProductVariants) {
        // Copies the given list, so later edits by the caller do not affect this look. It
        // publishes with a null value because no single variant changed.
        if (newProductVariants != null) {
            productVariants = Lists.newArrayList(newProductVariants);
        } else {
            productVariants = new ArrayList<ProductVariantModel>();
        }

        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", null);
    }

    public boolean hasVariants() {
        return !productVariants.isEmpty();
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public LookModel getInnerLook() {
        return innerLook;
    }

    public ProductVariantModel findProductVariantOfCategory(final CategoryModel category) {
        for (ProductVariantModel model : productVariants) {
            // Matches by category identifier and returns the first such variant, or null when
            // there is none.
            if (model.product.category.identifier.equals(category.identifier)) {
                return model;
            }
        }

        return null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(name);
        out.writeObject(thumbnail);
        out.writeObject(dateAdded);

        // Write out the variant ids only
        List<String> variantIds = Lists.newArrayList(Lists.transform(productVariants, new Function<ProductVariantModel, String>() {
            @Override
            public String apply(ProductVariantModel productVariant) {
                return productVariant.identifier;
            }
        }));
        // Fields are written in a fixed order that readObject reads back: name, thumbnail, date,
        // then the id list.
        out.writeObject(variantIds);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = (String) in.readObject();
        thumbnail = (String) in.readObject();
        dateAdded = (Date) in.readObject();

        // Read in variant ids and then retrieve variants corresponding to the ids
        List<String> variantIds = (List<String>) in.readObject();
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();

        // Variants are resolved against whichever data model is loaded at read time, so the
        // application singleton and its data-model manager must exist by then. Ids missing from
        // the model are handled by getProductVariantsById.
        productVariants = Lists.newArrayList(dataModelManager.getProductVariantsById(variantIds));
    }

}
