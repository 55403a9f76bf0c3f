package com.esri.core.tasks.ags.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.geocode.FindParameters;

import java.util.HashMap;
import java.util.List;

/**
 * Input parameters holder for Locator.find(..) method.
 *
 * @see Locator#find(LocatorFindParameters)
 */
@Deprecated
public class LocatorFindParameters {

    /**
     * Holds the FindParameters made by the last getParams call, and is null until then. It takes
     * part in equals and hashCode, so their results can change once getParams has run.
     */
    protected FindParameters params;
    private String text = null;
    /**
     * Default 10. Zero or less leaves maxLocations out of the request.
     */
    private int maxLocations = 10;
    private String sourceCountry;
    private Envelope searchExtent;
    private SpatialReference inSR;
    private Point location;
    private double distance;
    private SpatialReference outSR;
    private List outFields;

    public LocatorFindParameters(String searchText) {
        text = searchText;
    }

    /**
     * The country in which to search. Only sent when not empty.
     */

    public String getSourceCountry() {
        return sourceCountry;
    }

    /**
     * Refer to {@link #getSourceCountry()} for details.
     */
    public void setSourceCountry(String sourceCountry) {
        this.sourceCountry = sourceCountry;
    }

    /**
     * The spatial reference of the search extent or location.
     *
     * @return the input spatial reference or null if not set
     * @see #setSearchExtent(Envelope, SpatialReference)
     */
    public SpatialReference getInSR() {
        return inSR;
    }

    /**
     * Search extent for the query
     *
     * @return the search extent or null if not set
     * @see #setSearchExtent(Envelope, SpatialReference)
     */
    public Envelope getSearchExtent() {
        return searchExtent;
    }

    /**
     * Specify the search extent for the query.
     * <p>
     * The extent is only sent when it is not empty and a spatial reference
     * is given.
     * @param envelope the envelope
     * @param spatialReference the spatial reference
     */
    public void setSearchExtent(Envelope envelope,
                                SpatialReference spatialReference) {
        searchExtent = envelope;
        // The extent and setLocation share inSR, so whichever is called last sets the spatial
        // reference used for both the bbox and the location.
        inSR = spatialReference;
    }

    /**
     * @return the output spatial reference
     */
    public SpatialReference getOutSR() {
        return outSR;
    }

    /**
     * Specify the output spatial reference for the result geometries.
     * @param spatialReference the spatial reference
     */
    public void setOutSR(SpatialReference spatialReference) {
        outSR = spatialReference;
    }

    /**
     * the output fields to return, or null if not set.
     */

    public List getOutFields() {
        return outFields;
    }

    /**
     * Sets the outFields parameter. The <code>outFields</code> parameter
     * specifies the list of field names to include in the output result.
     * <p>
     * @param outputFields
     *            the output field to return
     */
    public void setOutFields(List outputFields) {
        outFields = outputFields;
    }

    /**
     * @return The search string.
     */
    public String getText() {
        return text;
    }

    /**
     * @param searchText
     *            A string containing the information you want to geocode.
     */
    public void setText(String searchText) {
        text = searchText;
    }

    /**
     * @return The maximum number of locations to return from the Locator
     *         service
     */
    public int getMaxLocations() {
        return maxLocations;
    }

    /**
     * @param maximumLocations The maximum number of locations to return from the
     *            Locator service
     */
    public void setMaxLocations(int maximumLocations) {
        maxLocations = maximumLocations;
    }

    /**
     * @return The location for the center of search
     */
    public Point getLocation() {
        return location;
    }

    /**
     * @param searchLocation The location for the center of search
     * @param spatialReference The spatial reference of location
     */
    public void setLocation(Point searchLocation, SpatialReference spatialReference) {
        location = searchLocation;
        // This replaces the spatial reference given with setSearchExtent as well.
        inSR = spatialReference;
    }

    /**
     * @return The search distance
     */
    public double getDistance() {
        return distance;
    }

    /**
     * @param searchDistance
     *            The distance around the location to search.
     */
    public void setDistance(double searchDistance) {
        distance = searchDistance;
    }

    /**
     * Rebuilds the request parameters from the current fields on every call and replaces the
     * stored params.
     */
    FindParameters getParams() {
        params = new FindParameters();
        params.parameters = new HashMap();
        // text is always put in the map, even when it is null.
        params.parameters.put("text", getText());
        Envelope ext = getSearchExtent();
        // bbox is sent only when the extent is non-null and non-empty and inSR is set. It is
        // encoded as geometry JSON in inSR.
        if (ext != null && !ext.isEmpty() && getInSR() != null) {
            String json = GeometryEngine.geometryToJson(getInSR(), ext);
            params.parameters.put("bbox", json);
        }

        if (maxLocations > 0) {
            // Sent as text, e.g. 10 becomes "10".
            params.parameters
                    .put("maxLocations", String.valueOf(maxLocations));
        }

        if (sourceCountry != null && sourceCountry.length() > 0) {
            params.parameters.put("sourceCountry", getSourceCountry());
        }

        // The location is sent only with a positive distance, so with the default distance of 0 it
        // is ignored.
        if ((location != null) && (distance > 0)) {
            if (inSR != null) {
                String json = GeometryEngine.geometryToJson(getInSR(), location);
                params.parameters.put("location", json);

            } else {
                // Without a spatial reference, plain coordinates are sent, e.g. x -117.19 and y
                // 34.05 give "-117.19,34.05".
                params.parameters.put("location", location.getX() + "," + location.getY());
            }

            // String.valueOf of a double always has a decimal part, e.g. 500 becomes "500.0".
            params.parameters.put("distance", String.valueOf(distance));
        }

        params.outFields = getOutFields();
        params.outSpatialReference = getOutSR();

        return params;
    }

    @Override
    public String toString() {
        return "LocatorFindParameters [params=" + params + ", text=" + text + ", maxLocations=" + maxLocations
                + ", sourceCountry=" + sourceCountry + ", searchExtent=" + searchExtent + ", inSR=" + inSR
                + ", location=" + location + ", distance=" + distance + ", outSR=" + outSR + ", outFields="
                + outFields + "]";
    }

    /**
     * distance is compared in equals but left out of the hash. Equal objects still get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
        result = prime * result + maxLocations;
        result = prime * result + ((outFields == null) ? 0 : outFields.hashCode());
        result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
        result = prime * result + ((params == null) ? 0 : params.hashCode());
        result = prime * result + ((searchExtent == null) ? 0 : searchExtent.hashCode());
        result = prime * result + ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LocatorFindParameters other = (LocatorFindParameters) obj;
        if (inSR == null) {
            if (other.inSR != null)
                return false;
        } else if (!inSR.equals(other.inSR))
            return false;
        if (maxLocations != other.maxLocations)
            return false;
        if (outFields == null) {
            if (other.outFields != null)
                return false;
        } else if (!outFields.equals(other.outFields))
            return false;
        if (outSR == null) {
            if (other.outSR != null)
                return false;
        } else if (!outSR.equals(other.outSR))
            return false;
        if (params == null) {
            if (other.params != null)
                return false;
        } else if (!params.equals(other.params))
            return false;
        if (searchExtent == null) {
            if (other.searchExtent != null)
                return false;
        } else if (!searchExtent.equals(other.searchExtent))
            return false;
        if (sourceCountry == null) {
            if (other.sourceCountry != null)
                return false;
        } else if (!sourceCountry.equals(other.sourceCountry))
            return false;
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        // Compared with !=, so 0.0 and -0.0 count as equal.
        if (distance != other.distance)
            return false;
        return true;
    }



}
