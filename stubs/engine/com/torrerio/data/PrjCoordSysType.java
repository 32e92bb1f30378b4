// Stand-in for the native GIS engine's PrjCoordSysType (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum PrjCoordSysType {
    PCS_EARTH_LONGITUDE_LATITUDE
}
