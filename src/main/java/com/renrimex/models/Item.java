package com.renrimex.models;

/**
 * A puzzle row of the list adapter: the index of its puzzle in UIApplication.listOfPuzzles.
 */
public class Item {
    public int indexInOriginList;

    public Item(int indexInOriginList) {
        this.indexInOriginList = indexInOriginList;
    }
}
