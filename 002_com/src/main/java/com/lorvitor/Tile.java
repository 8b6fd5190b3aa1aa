/*
 * Holds one map tile: its x, y and z coordinates, an ImageListener kind, and a next link for
 * chaining tiles.
 */
package com.lorvitor;

public final class Tile {

    int tileX;
    int tileY;
    int tileZ;
    ImageListener kind;
    Tile next;


    public Tile(int x, int y, int z, ImageListener kind) {
        tileX = x;
        tileY = y;
        tileZ = z;
        this.kind = kind;
    }


}
