/*
 * A cart entry pairing a product variant id with a quantity. Each count change publishes the item
 * on the property tree's item-count-changed path, where the cart manager listens and saves the
 * whole cart.
 */
package com.ellerix.makeupgeniusandroid.userprofile;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;

import java.io.Serializable;

public class ShoppingCartItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MIN_ITEM_COUNT = 1;
    public static final int MAX_ITEM_COUNT = 5;

    private String productVariantId;
    /**
     * Starts at zero after construction; the cart manager raises it to one through incrementCount
     * right after creating an item.
     */
    private int count;

    public ShoppingCartItem(String id) {
        productVariantId = id;
    }

    public String toString() {
        return productVariantId;
    }

    public String getProductVariantId() {
        return productVariantId;
    }

    public void setCount(int newCount) {
        count = newCount;
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", this);
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        ++count;
        LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", this);
    }

    /**
     * Decrements the count.
     *
     * @return true if the count reaches zero after being decremented.
     */
    public boolean decrementCount() {
        // The count never goes below zero. Decrementing from 1 gives 0 and returns true without
        // publishing, and a call at 0 also returns true; the manager treats true as the signal to
        // drop the item.
        if (count > 0) {
            --count;
        }

        boolean reachZero = count == 0;
        if (!reachZero) {
            LOrealParisAndroidApplication.getInstance().getPropertyTree().set("/Application/UserProfile/ShoppingCartManager/ShoppingCartItemCountChanged", this);
        }

        return reachZero;
    }

}
