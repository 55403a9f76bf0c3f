// Stand-in for the map SDK's MarkerSymbol: a point symbol with a size in pixels.
package com.esri.core.symbol;

public abstract class MarkerSymbol implements Symbol {

    protected float width;
    protected float height;

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
