/*
 * Remembers which looks and product variants the user has applied, so recent catalogue items can
 * be shown as new until they are tried. It subscribes to the current-look property paths, and on
 * each change adds the current pro look's id and every variant id of the current look to a set
 * serialized to a private file. An item counts as new when its id is not in that set and its
 * modification date is within NEW_MAKEUP_PERIOD seconds of now; products and categories count as
 * new when any child does.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.content.Context;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.datamodels.CategoryModel;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductModel;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashSet;

public class MakeupRecorder implements PropertyTree.Subscriber {
    static final String TAG = "MakeupRecorder";
    static final String ARCHIVE_FILENAME = "AppliedMakeup.dat";

    /**
     * Look ids and variant ids share one set, and it only grows, as nothing removes entries.
     */
    HashSet<String> appliedLooksAndVariants;

    public MakeupRecorder() {
        PropertyTree pt = LOrealParisAndroidApplication.getInstance().getPropertyTree();
        pt.subscribe("/Application/UserProfile/LooksManager/CurrentLookChanged", this);
        pt.subscribe("/Application/UserProfile/LooksManager/CurrentLookVariantsChanged", this);

        loadAppliedMakeup();
    }

    @Override
    public void onValueChanged(String property, Object newValue) {
        // The notified property and value are ignored; the current look is read back from the
        // LooksManager, so both subscribed paths are handled alike.
        UserLook look = LOrealParisAndroidApplication.getInstance().getUserProfileManager().getLooksManager().getCurrentLook();

        if (look.isProLook())
            appliedLooksAndVariants.add(look.getInnerLook().identifier);

        for (ProductVariantModel variant : look.getProductVariants())
            appliedLooksAndVariants.add(variant.identifier);

        // The whole set is rewritten after every change.
        saveAppliedMakeup();
    }

    protected void loadAppliedMakeup() {
        FileInputStream fis = null;
        try
        {
            fis = LOrealParisAndroidApplication.getInstance().openFileInput(ARCHIVE_FILENAME );
            ObjectInputStream ois = new ObjectInputStream(fis);
            appliedLooksAndVariants = (HashSet<String>) ois.readObject();
            ois.close();
        }
        catch(Exception e)
        {
            // Any failure, such as no file yet, starts an empty set, so nothing counts as applied
            // and recent items show as new.
            appliedLooksAndVariants = new HashSet<>();
        }
        finally
        {
            if (fis != null)
                try { fis.close(); } catch (Exception ignored) {}
        }
    }

    protected void saveAppliedMakeup() {
        FileOutputStream fos = null;
        try
        {
            fos = LOrealParisAndroidApplication.getInstance().openFileOutput(ARCHIVE_FILENAME, Context.MODE_PRIVATE );
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(appliedLooksAndVariants);
            oos.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
                try { fos.close(); } catch (Exception ignored) {}
        }
    }

    public boolean isNewVariant(ProductVariantModel productVariant) {
        if (appliedLooksAndVariants.contains(productVariant.identifier))
            return false;

        long now = new Date().getTime();
        // Age is in whole seconds, e.g. a variant modified 90,500 ms ago has age 90 and is new if
        // 90 is at most the period.
        long ageOfVariantInSeconds = (now - productVariant.dateModified.getTime()) / 1000;

        // A modification date in the future gives a negative age, which also counts as new.
        return ageOfVariantInSeconds <= LOrealParisAndroidConstants.NEW_MAKEUP_PERIOD;
    }

    public boolean isNewProduct(ProductModel productModel) {
        // Returns true at the first new variant; a product with no variants is never new.
        for (ProductVariantModel productVariant : productModel.variants)
            if (isNewVariant(productVariant))
                return true;
        return false;
    }

    public boolean isNewCategory(CategoryModel categoryModel) {
        // Stops at the first new product in the same way; a category with no products is not new.
        for (ProductModel product : categoryModel.products)
            if (isNewProduct(product))
                return true;
        return false;
    }

    /**
     * Same rule as isNewVariant, applied to the look's own id and modification date.
     */
    public boolean isNewLook(LookModel lookModel) {
        if (appliedLooksAndVariants.contains(lookModel.identifier))
            return false;

        long now = new Date().getTime();
        long ageOfLookInSeconds = (now - lookModel.dateModified.getTime()) / 1000;

        return ageOfLookInSeconds <= LOrealParisAndroidConstants.NEW_MAKEUP_PERIOD;
    }

}
