// Stand-in for the map SDK's TextSymbol: a text and its size.
package com.esri.core.symbol;

public class TextSymbol implements Symbol {

    private final String text;
    private final float size;

    public TextSymbol(float size, String text) {
        this.size = size;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public float getSize() {
        return size;
    }
}
