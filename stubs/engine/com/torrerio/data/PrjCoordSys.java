// Stand-in for the native GIS engine's PrjCoordSys (stubs/engine): a plain value: the coordinate system type as set.
package com.torrerio.data;

public class PrjCoordSys {
    private PrjCoordSysType type;

    public PrjCoordSys() {
    }

    public void setType(PrjCoordSysType type) {
        this.type = type;
    }
}
