/*
 * Holds a mutable integer x and y pair, set through the public fields or the setters.
 */
package com.renrimex.models;

public class Coordinate {
    public int x;
    public int y;

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
