// Stand-in for the native GIS engine's FieldType (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum FieldType {
    TEXT, DOUBLE, INT64
}
