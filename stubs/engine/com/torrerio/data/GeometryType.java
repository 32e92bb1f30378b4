// Stand-in for the native GIS engine's GeometryType (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum GeometryType {
    GEOPOINT, GEOLINE, GEOREGION, GEOCIRCLE, GEOTEXT, GEOPOINT3D, GEOLINE3D
}
