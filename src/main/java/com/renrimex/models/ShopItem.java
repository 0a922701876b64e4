package com.renrimex.models;

/**
 * A shop row: 4 reward video, 1 and 0 hint packs, 2 remove ads, 3 restore purchases; the second
 * value is the row's in-app index, -1 for none.
 */
public class ShopItem {
    public int shopItemType;
    /**
     * Rows without a purchase hold -1, so this is not always a usable index.
     */
    public int inAppIndex;

    public ShopItem(int shopItemType, int inAppIndex) {
        this.shopItemType = shopItemType;
        this.inAppIndex = inAppIndex;
    }
}
