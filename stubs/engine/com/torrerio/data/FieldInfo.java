// Stand-in for the native GIS engine's field description (stubs/engine): a plain value.
package com.torrerio.data;

public class FieldInfo {
    private String name;
    private FieldType type;
    private String caption;
    private String defaultValue;

    public FieldInfo() {
    }

    public FieldInfo(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    String getName() {
        return name;
    }

    FieldInfo copy() {
        FieldInfo copy = new FieldInfo(name, type);
        copy.caption = caption;
        copy.defaultValue = defaultValue;
        return copy;
    }
}
