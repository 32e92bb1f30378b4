// Stand-in for the native GIS engine's theme types (stubs/engine): a plain enum.
package com.torrerio.mapping;

public enum ThemeType {
    UNIQUE, LABEL
}
