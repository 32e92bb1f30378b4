// Stand-in for the native GIS engine's vector dataset (stubs/engine): records in memory, each a
// geometry (none in a tabular dataset), an SmID from 1 and field values by field name.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatasetVector extends Dataset {
    private final FieldInfos fieldInfos = new FieldInfos();
    private final List<Record> records = new ArrayList<>();
    private PrjCoordSys prjCoordSys;

    static class Record {
        final Map<String, Object> values = new LinkedHashMap<>();
        Geometry geometry;
        int smId;

        Object get(String field) {
            if ("SmID".equalsIgnoreCase(field)) {
                return smId;
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(field)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    DatasetVector(String name, DatasetType type) {
        super(name, type);
    }

    public FieldInfos getFieldInfos() {
        return fieldInfos;
    }

    public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
        this.prjCoordSys = prjCoordSys;
    }

    /** A recordset over all records. */
    public Recordset getRecordset(boolean isEmptyRecordset, CursorType cursorType) {
        return new Recordset(this, isEmptyRecordset ? new ArrayList<>() : new ArrayList<>(records));
    }

    /** The records whose geometry's bounds meet the rectangle. */
    public Recordset query(Rectangle2D bounds, CursorType cursorType) {
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            if (record.geometry != null && record.geometry.getBounds().intersects(bounds)) {
                found.add(record);
            }
        }
        return new Recordset(this, found);
    }

    /** The records that pass an attribute filter of the form {@code Field='value'} or {@code Field=value}. */
    public Recordset query(String filter, CursorType cursorType) {
        int eq = filter.indexOf('=');
        String field = filter.substring(0, eq).trim();
        String value = filter.substring(eq + 1).trim().replaceAll("^'(.*)'$", "$1");
        List<Record> found = new ArrayList<>();
        for (Record record : records) {
            Object v = record.get(field);
            if (v != null && String.valueOf(v).equals(value)) {
                found.add(record);
            }
        }
        return new Recordset(this, found);
    }

    void append(Record record) {
        record.smId = records.isEmpty() ? 1 : records.get(records.size() - 1).smId + 1;
        if (record.geometry != null) {
            record.geometry.setID(record.smId);
        }
        records.add(record);
    }
}
