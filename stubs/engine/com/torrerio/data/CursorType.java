// Stand-in for the native GIS engine's CursorType (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum CursorType {
    STATIC, DYNAMIC
}
