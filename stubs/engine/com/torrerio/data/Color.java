// Stand-in for the native GIS engine's colour (stubs/engine): a plain value.
package com.torrerio.data;

public class Color {
    private final int red;
    private final int green;
    private final int blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
