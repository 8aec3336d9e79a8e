/*
 * Keeps the shopping cart as a list of items and persists it with Java serialization to a
 * per-country file in app-private storage. Every mutating method saves the list and then publishes
 * the manager on the cart-changed path of the shared property tree. The constructor loads the file
 * first. It then subscribes so that a data-model refresh reloads the cart and prunes items whose
 * variants no longer exist, and so that any item count change triggers a save.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import android.app.Application;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.PropertyTree;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartManager {

    private static final String SHOPPING_CART_FILE = "ShoppingCart.dat";

    /**
     * Replaced wholesale by load, so a list obtained earlier from getShoppingCart stops reflecting
     * the cart after a data-model refresh.
     */
    private List<ShoppingCartItem> shoppingCart;

    public ShoppingCartManager() {
        // Loading comes before subscribing. Load itself publishes a cart-changed event, so
        // listeners already on that path see the initial cart.
        load();

        PropertyTree propertyTree = LOrealParisAndroidApplication.getInstance().getPropertyTree();

        propertyTree.subscribe("/Application/DataModel/Refreshed", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String s, Object o) {
                if (s.equals("/Application/DataModel/Refreshed")) {
                    load();
                    updateShoppingCart();
                }
            }
        });

        propertyTree.subscribe("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String s, Object o) {
                // Count changes made directly on an item, such as setCount, reach disk through
                // this save.
                save();
            }
        });
    }

    public List<ShoppingCartItem> getShoppingCart() {
        return shoppingCart;
    }

    /**
     * Adds a product variant to the shopping cart.
     *
     * @param productVariantId the product variant to add
     * @param allowAddExisting if true, this call will allow a product variant that already exists in the shopping cart
     *                         to have its quantity incremented.  if false and this product variant is already in the cart,
     *                         then nothing is done.
     * @return false if the product variant was already in the cart and allowAddExisting is false, true otherwise
     */
    public boolean addToCart(String productVariantId, boolean allowAddExisting) {
        ShoppingCartItem item = findShoppingCartItem(productVariantId);

        if (item != null) {
            if (!allowAddExisting) {
                return false;
            }
        } else {
            item = new ShoppingCartItem(productVariantId);
            shoppingCart.add(item);
        }

        // For a new item this takes the count from zero to one. The increment also publishes a
        // count-changed event, whose subscriber saves before the explicit save below.
        item.incrementCount();

        save();

        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);

        return true;
    }

    public void removeFromCart(String productVariantId, boolean removeAll) {
        ShoppingCartItem item = findShoppingCartItem(productVariantId);

        if (item != null) {
            // With removeAll the item goes regardless of its count. Otherwise it is removed only
            // once decrementCount reports zero: count 2 becomes 1 and the item stays, while count
            // 1 becomes 0 and the item is removed.
            if (removeAll || item.decrementCount()) {
                shoppingCart.remove(item);
            }

            // Saving and publishing happen only when the id was found; an unknown id leaves the
            // file and listeners untouched.
            save();

            LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
        }
    }

    public void clearCart() {
        shoppingCart.clear();

        save();

        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
    }

    public ShoppingCartItem findShoppingCartItem(String productVariantId) {
        for (ShoppingCartItem item : shoppingCart) {
            // Linear scan by exact id. Ids stay unique in the list because addToCart reuses an
            // existing item rather than adding a second one.
            if (item.getProductVariantId().equals(productVariantId)) {
                return item;
            }
        }

        return null;
    }

    public int getTotalItemsInCart() {
        int totalItems = 0;
        for (ShoppingCartItem item : shoppingCart) {
            totalItems += item.getCount();
        }

        return totalItems;
    }

    private void load() {
        try {
            LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

            // The country code prefixes the file name, so each country keeps its own cart file.
            FileInputStream fis = app.openFileInput(app.getCountryCode() + SHOPPING_CART_FILE);

            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(fis);
                shoppingCart = (List<ShoppingCartItem>) (is.readObject());
                is.close();
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // For whatever reason, we were unsuccessful loading the shoppingCart data, simply create a new empty one.
            shoppingCart = new ArrayList<ShoppingCartItem>();
        }

        // Published on both the success path and the empty-list fallback path.
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
    }

    private void save() {
        try {
            LOrealParisAndroidApplication app = LOrealParisAndroidApplication.getInstance();

            FileOutputStream fos = app.openFileOutput(app.getCountryCode() + SHOPPING_CART_FILE, Application.MODE_PRIVATE);

            ObjectOutputStream os = null;
            try {
                os = new ObjectOutputStream(fos);
                // The whole list is rewritten each time, each item carrying its id and count.
                os.writeObject(shoppingCart);
                os.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    // Call when new data model is loaded
    private void updateShoppingCart() {
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
        List<ProductVariantModel> variants = dataModelManager.getProductVariants();

        List<String> variantIds = Lists.transform(variants, new Function<ProductVariantModel, String>() {
            @Override
            public String apply(ProductVariantModel productVariant) {
                return productVariant.identifier;
            }
        });

        List<ShoppingCartItem> itemsToRemove = Lists.newArrayList();
        for (ShoppingCartItem item : shoppingCart) {
            String id = item.getProductVariantId();
            // variantIds is a live transformed view, so each contains call walks every model
            // variant. For a cart of [A, B] and a model holding only A, B is collected here.
            if (!variantIds.contains(id)) {
                itemsToRemove.add(item);
            }
        }

        // Nothing is saved or published when every item still matches a model variant.
        if (itemsToRemove.size() > 0) {
            shoppingCart.removeAll(itemsToRemove);

            save();

            LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartChanged", this);
        }
    }

}
