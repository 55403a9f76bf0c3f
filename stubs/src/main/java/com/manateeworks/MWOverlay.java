// Stand-in for the Manatee Works scanner SDK's overlay (not served): draws nothing over the preview.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.view.SurfaceView;

public class MWOverlay {

    public static void addOverlay(Context context, SurfaceView surfaceView) {
    }

    public static void removeOverlay() {
    }

    public static void showLocation(PointF[] points, int imageWidth, int imageHeight) {
    }
}
