// Stand-in for the native GIS engine's layer theme (stubs/engine): its type.
package com.torrerio.mapping;

public class Theme {
    private final ThemeType type;

    public Theme(ThemeType type) {
        this.type = type;
    }

    public ThemeType getType() {
        return type;
    }
}
