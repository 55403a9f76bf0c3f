// Stand-in for the map SDK's Unit (absent from the geometry jar): a unit by its EPSG code, and the REST unit names.
package com.esri.core.geometry;

public class Unit {

    public enum UnitType { ANGULAR, LINEAR }

    public enum EsriUnit {
        UNKNOWN("esriUnknownUnits"), METERS("esriMeters"), KILOMETERS("esriKilometers"),
        FEET("esriFeet"), MILES("esriMiles");

        private final String restName;

        EsriUnit(String restName) {
            this.restName = restName;
        }

        /** The unit of a REST name; UNKNOWN for any other name. */
        public static EsriUnit get(String restName) {
            for (EsriUnit unit : values()) {
                if (unit.restName.equals(restName)) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public String toString() {
            return restName;
        }
    }

    private final int wkid;

    private Unit(int wkid) {
        this.wkid = wkid;
    }

    /** EPSG unit codes: 9001 is the metre, 91xx are angles (9102 the degree). */
    public static Unit create(int wkid) {
        return new Unit(wkid);
    }

    public UnitType getUnitType() {
        return wkid / 100 == 91 ? UnitType.ANGULAR : UnitType.LINEAR;
    }
}
