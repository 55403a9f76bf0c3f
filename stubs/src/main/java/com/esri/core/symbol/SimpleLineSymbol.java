// Stand-in for the map SDK's SimpleLineSymbol: a line colour and width.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {

    private final int color;
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }
}
