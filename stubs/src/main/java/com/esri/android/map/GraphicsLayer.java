// Stand-in for ArcGIS Runtime's GraphicsLayer (a renderer, not available): keeps graphics by id and hit-tests them in screen pixels.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphicsLayer extends Layer {

    public enum RenderingMode { DYNAMIC }

    // A graphic's id is its place in this list.
    private final List<Graphic> graphics = new ArrayList<Graphic>();
    private final Set<Integer> hidden = new HashSet<Integer>();

    /**
     * The fullExtent and mode arguments are ignored in this stub, whereas the ArcGIS GraphicsLayer
     * keeps the full extent and draws with the chosen rendering mode.
     */
    public GraphicsLayer(SpatialReference spatialReference, Envelope fullExtent, RenderingMode mode) {
        super(spatialReference);
    }

    GraphicsLayer(long nativeHandle) {
        super(null);
    }

    /**
     * Here an id is the graphic's position in the list, whereas ArcGIS Runtime assigns its own
     * graphic ids.
     */
    public synchronized int addGraphic(Graphic graphic) {
        graphics.add(graphic);
        return graphics.size() - 1;
    }

    public synchronized Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public synchronized void updateGraphic(int id, Graphic graphic) {
        graphics.set(id, graphic);
    }

    public synchronized void updateGraphic(int id, Geometry geometry) {
        Graphic old = graphics.get(id);
        graphics.set(id, new Graphic(geometry, old.getSymbol(), old.getAttributes()));
    }

    public synchronized void updateGraphic(int id, Symbol symbol) {
        Graphic old = graphics.get(id);
        graphics.set(id, new Graphic(old.getGeometry(), symbol, old.getAttributes()));
    }

    public synchronized void setGraphicVisible(int id, boolean visible) {
        if (visible) {
            hidden.remove(id);
        } else {
            hidden.add(id);
        }
    }

    /** The ids of the visible graphics whose screen box lies within tolerance pixels of x, y; empty when the layer is not on a map. */
    public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
        List<Integer> found = new ArrayList<Integer>();
        if (mapView != null && visible) {
            for (int id = 0; id < graphics.size(); id++) {
                Geometry geometry = graphics.get(id).getGeometry();
                if (hidden.contains(id) || geometry == null || geometry.isEmpty()) {
                    continue;
                }
                Envelope box = new Envelope();
                geometry.queryEnvelope(box);
                Point min = mapView.toScreenPoint(new Point(box.getXMin(), box.getYMax()));
                Point max = mapView.toScreenPoint(new Point(box.getXMax(), box.getYMin()));
                if (x >= min.getX() - tolerance && x <= max.getX() + tolerance
                        && y >= min.getY() - tolerance && y <= max.getY() + tolerance) {
                    found.add(id);
                }
            }
        }
        int[] ids = new int[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        return ids;
    }
}
