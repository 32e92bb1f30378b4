// Stand-in for the native GIS engine's AltitudeMode (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum AltitudeMode {
    ABSOLUTE
}
