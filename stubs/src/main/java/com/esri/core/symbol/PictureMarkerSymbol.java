// Stand-in for the map SDK's PictureMarkerSymbol: a marker showing a Drawable, sized by it.
package com.esri.core.symbol;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol extends MarkerSymbol {

    private final Drawable drawable;

    public PictureMarkerSymbol(Context context, Drawable drawable) {
        this(drawable);
    }

    public PictureMarkerSymbol(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }
    }
}
