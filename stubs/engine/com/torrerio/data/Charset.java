// Stand-in for the native GIS engine's Charset (stubs/engine): a plain enum of the constants the SDK names.
package com.torrerio.data;

public enum Charset {
    UTF8
}
