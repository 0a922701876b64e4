package com.renrimex.models;

/**
 * A puzzle category as CategoriesParser reads it from the categories XML.
 */
public class Category {
    public String categoryID;
    public String categoryName;
    public String icon;

    public Category(String categoryID, String categoryName, String icon, String image, String version) {
        this.categoryID = categoryID;
        this.categoryName = categoryName;
        this.icon = icon;
    }
}
