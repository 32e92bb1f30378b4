// Stand-in for the native GIS engine's DatasetType (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum DatasetType {
    TABULAR, POINT, LINE, REGION
}
