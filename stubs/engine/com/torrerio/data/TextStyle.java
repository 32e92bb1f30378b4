// Stand-in for the native GIS engine's TextStyle (stubs/engine): a plain value: the text style as set, nothing drawn.
package com.torrerio.data;

public class TextStyle {
    private Color backColor;
    private Color foreColor;
    private double fontHeight;

    public TextStyle() {
    }

    public void setBackColor(Color backColor) {
        this.backColor = backColor;
    }

    public void setForeColor(Color foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontHeight(double fontHeight) {
        this.fontHeight = fontHeight;
    }
}
