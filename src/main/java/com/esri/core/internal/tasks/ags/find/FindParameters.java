/*
 * Holds the settings of a search-by-text request against a map service and turns them into the
 * flat map of string request parameters that FindTask sends. Callers set the fields through the
 * setters, then generateRequestParams reads the fields in a fixed order and writes a text form of
 * each: booleans as "true"/"false", arrays joined with commas, layer definitions joined with
 * semicolons, and dynamic layers as a JSON array. Unset optional fields (null or empty arrays and
 * maps, a NaN offset, a negative precision) are left out, layers falls back to an empty value, and
 * a missing search text stops generation with an exception. equals and hashCode compare most of
 * these fields on top of the superclass comparison.
 */
package com.esri.core.internal.tasks.ags.find;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.LayerInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FindParameters extends TaskParameters
{

    private static final long serialVersionUID = 1L;

    /**
     * Required: generateRequestParams throws when this is null or has length zero.
     */
    private String searchText;

    /**
     * Starts as true in the constructor and is always sent as the text "true" or "false".
     */
    private boolean contains;

    private String[] searchFields;

    private SpatialReference spatialReference;

    /**
     * Raw map from Integer layer id to String definition expression; generateRequestParams casts
     * each key and value, so any other types end in a ClassCastException there.
     */
    private Map layerDefs;

    /**
     * Layer ids to search; when null or empty the "layers" parameter is still sent, with an empty
     * value.
     */
    private int[] layers;

    private boolean returnGeometry;

    /**
     * NaN, the constructor's value, means "not set" and keeps the parameter out of the request.
     */
    private double maxAllowableOffset;

    /**
     * Any negative value, such as the constructor's -1, means "not set" and keeps the parameter
     * out of the request.
     */
    private int geometryPrecision;

    /**
     * Sent as a JSON array built from each element's own toJson output.
     */
    private LayerInfo[] dynamicLayers;

    private boolean returnZ;

    private boolean returnM;
    
    private String gdbVersion;
    

    /**
     * Gives the sentinel defaults that generateRequestParams relies on to tell unset numeric
     * options apart from real ones.
     */
    public FindParameters()
    {
        contains = true;
        returnGeometry = true;
        maxAllowableOffset = Double.NaN;
        geometryPrecision = -1;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    public boolean getContains()
    {
        return contains;
    }

    public void setContains(boolean contains)
    {
        this.contains = contains;
    }

    public String[] getSearchFields()
    {
        return searchFields;
    }

    public void setSearchFields(String[] searchFields)
    {
        this.searchFields = searchFields;
    }

    public SpatialReference getSpatialReference()
    {
        return spatialReference;
    }

    public void setSpatialReference(SpatialReference spatialReference)
    {
        this.spatialReference = spatialReference;
    }

    public Map getLayerDefs()
    {
        return layerDefs;
    }

    public void setLayerDefs(Map layerDefs)
    {
        this.layerDefs = layerDefs;
    }

    public int[] getLayers()
    {
        return layers;
    }

    public void setLayers(int[] layers)
    {
        this.layers = layers;
    }

    public boolean getReturnGeometry()
    {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry)
    {
        this.returnGeometry = returnGeometry;
    }

    public double getMaxAllowableOffset()
    {
        return maxAllowableOffset;
    }

    public void setMaxAllowableOffset(double maxAllowableOffset)
    {
        this.maxAllowableOffset = maxAllowableOffset;
    }

    public int getGeometryPrecision()
    {
        return geometryPrecision;
    }

    public void setGeometryPrecision(int geometryPrecision)
    {
        this.geometryPrecision = geometryPrecision;
    }

    public LayerInfo[] getDynamicLayers()
    {
        return dynamicLayers;
    }

    public void setDynamicLayers(LayerInfo[] dynamicLayers)
    {
        this.dynamicLayers = dynamicLayers;
    }

    public boolean getReturnZ()
    {
        return returnZ;
    }

    public void setReturnZ(boolean returnZ)
    {
        this.returnZ = returnZ;
    }

    public boolean getReturnM()
    {
        return returnM;
    }

    public void setReturnM(boolean returnM)
    {
        this.returnM = returnM;
    }
    
    public String getGdbVersion()
    {
      return gdbVersion;
    }
    public void setGdbVersion(String gdbVersion)
    {
      this.gdbVersion = gdbVersion;
    }

    @Override
    public Map generateRequestParams() {

        // A LinkedHashMap keeps the parameters in the order they are put, so the request lists
        // them in the same sequence on every call.
        Map params = new LinkedHashMap();

        // search text
        if (searchText == null || searchText.length() == 0)
        {
            // Unchecked, so callers get no compile-time hint; setting a non-empty search text is a
            // precondition for building the request.
            throw new RuntimeException("Search text is required for the Find task");
        }
        params.put("searchText", searchText);

        // contains
        params.put("contains", contains ? "true" : "false");

        // search fields
        if (searchFields != null && searchFields.length > 0)
        {
            // Joins the field names with commas, for example {"NAME", "STATE"} becomes
            // "NAME,STATE"; the flag keeps the separator off the first element.
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            for (String value : searchFields)
            {
                if (!isFirst)
                    sb.append(",");
                else
                    isFirst = false;
                sb.append(value);
            }

            params.put("searchFields", sb.toString());
        }

        // Spatial Reference
        if (spatialReference != null)
        {
            // Only the numeric ID of the spatial reference goes into the request.
            params.put("sr", Integer.toString(spatialReference.getID()));
        }

        // layerDefs
        if (layerDefs != null && !layerDefs.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            // Each entry becomes "id:expression" and entries are joined with semicolons in the
            // map's iteration order, for example {0 -> "POP > 1000", 3 -> "TYPE = 'A'"} gives
            // "0:POP > 1000;3:TYPE = 'A'".
            for (Iterator iter = layerDefs.entrySet().iterator(); iter.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry) iter.next();

                if (!isFirst)
                {
                    sb.append(";");
                } else
                {
                    isFirst = false;
                }

                sb.append(((Integer) entry.getKey()).toString() + ":" + (String) entry.getValue());
            }

            params.put("layerDefs", sb.toString());
        }

        // layers
        if (layers != null && layers.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            // join them like 1,5,6
            boolean isFirst = true;
            // Same comma join as the search fields, applied to the int ids.
            for (int value : layers)
            {
                if (!isFirst)
                {
                    sb.append(",");
                } else
                {
                    isFirst = false;
                }
                sb.append(value);
            }

            params.put("layers", sb.toString());
        } else
        {
            // default
            params.put("layers", "");
        }

        // return geometry
        params.put("returnGeometry", returnGeometry ? "true" : "false");

        // max allowable offset
        if (!Double.isNaN(maxAllowableOffset))
        {
            // Double.toString keeps full precision, for example 2.5 is sent as "2.5".
            params.put("maxAllowableOffset", Double.toString(maxAllowableOffset));
        }

        // geometry precision
        if (geometryPrecision >= 0)
        {
            params.put("geometryPrecision", Integer.toString(geometryPrecision));
        }

        // Wraps the joined JSON objects in brackets, so two layers give "[{...},{...}]".
        if (dynamicLayers != null && dynamicLayers.length > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            boolean isFirst = true;
            for (LayerInfo layerInfo : dynamicLayers)
            {
                if (!isFirst)
                {
                    sb.append(",");
                } else
                {
                    isFirst = false;
                }
                sb.append(layerInfo.toJson());
            }

            sb.append(']');
            params.put("dynamicLayers", sb.toString());
        }

        params.put("returnZ", returnZ ? "true" : "false");

        params.put("returnM", returnM ? "true" : "false");

        // Put on every call, carrying whatever the field holds, null included.
        params.put("gdbVersion", gdbVersion);
        
        return params;
    }

    @Override
    public boolean validate()
    {
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the standard 31-multiplier scheme with 1231 and 1237 for true and false, the same
        // values Boolean.hashCode gives.
        int prime = 31;
        int result = super.hashCode();
        result = prime * result + (contains ? 1231 : 1237);
        result = prime * result + (gdbVersion == null ? 0 : gdbVersion.hashCode());
        result = prime * result + geometryPrecision;
        result = prime * result + (layerDefs == null ? 0 : layerDefs.hashCode());
        result = prime * result + Arrays.hashCode(layers);
        long temp;
        // The 64-bit pattern of the offset is folded into an int by XOR-ing its high and low
        // halves.
        temp = Double.doubleToLongBits(maxAllowableOffset);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // Only the spatial reference's ID feeds the hash, while equals compares whole spatial
        // reference objects.
        result = prime * result + (spatialReference == null ? 0 : spatialReference.getID());
        result = prime * result + (returnGeometry ? 1231 : 1237);
        result = prime * result + (returnM ? 1231 : 1237);
        result = prime * result + (returnZ ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(searchFields);
        result = (prime * result) + ((searchText == null) ? 0 : searchText.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // The superclass comparison runs first, so state held there must also match; a null
        // argument is handled there before getClass is called on it.
        if (!super.equals(obj))
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // FindParameters.
        if (getClass() != obj.getClass())
            return false;
        FindParameters other = (FindParameters) obj;
        if (contains != other.contains)
            return false;
        if (gdbVersion == null)
        {
          if (other.gdbVersion != null)
            return false;
        }
        else if(!gdbVersion.equals(other.gdbVersion))
            return false;
        if(geometryPrecision != other.geometryPrecision)
            return false;
        if (layerDefs == null)
        {
          if (other.layerDefs != null)
            return false;
        }
        else if(!layerDefs.equals(other.layerDefs))
            return false;
        if(!Arrays.equals(layers, other.layers))
            return false;
        // Comparing bit patterns makes two NaN offsets (the "unset" value) equal, which a plain ==
        // would not.
        if(Double.doubleToLongBits(maxAllowableOffset) != Double.doubleToLongBits(other.maxAllowableOffset))
            return false;
        if (spatialReference == null)
        {
          if (other.spatialReference != null)
            return false;
        }
        else if(!spatialReference.equals(other.spatialReference))
            return false;
        if(returnGeometry != other.returnGeometry)
            return false;
        if(returnM != other.returnM)
            return false;
        if(returnZ != other.returnZ)
            return false;
        // Arrays.equals compares contents element by element, so two separate arrays holding the
        // same field names match.
        if(!Arrays.equals(searchFields, other.searchFields))
            return false;
        if(searchText == null)
        {
            if(other.searchText != null)
                return false;
        } else
        if(!searchText.equals(other.searchText))
            return false;
        return true;        
    }
    
}
