// Stand-in for the native GIS engine's recordset (stubs/engine): a cursor over records of a vector
// dataset; addNew, the set calls and update add a record, and a batch editor collects added records
// until its update.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class Recordset {
    private final DatasetVector dataset;
    private final List<DatasetVector.Record> records;
    private final List<DatasetVector.Record> batch = new ArrayList<>();
    private DatasetVector.Record added;
    private boolean batchMode;
    private int position;

    public class BatchEditor {
        public void begin() {
            batchMode = true;
        }

        public void update() {
            keepAdded();
            for (DatasetVector.Record record : batch) {
                dataset.append(record);
            }
            batch.clear();
            batchMode = false;
        }
    }

    Recordset(DatasetVector dataset, List<DatasetVector.Record> records) {
        this.dataset = dataset;
        this.records = records;
    }

    public BatchEditor getBatch() {
        return new BatchEditor();
    }

    public int getRecordCount() {
        return records.size();
    }

    public boolean isEOF() {
        return position >= records.size();
    }

    public void moveFirst() {
        position = 0;
    }

    public void moveNext() {
        position++;
    }

    public Geometry getGeometry() {
        return isEOF() ? null : records.get(position).geometry;
    }

    public Object getFieldValue(String field) {
        return isEOF() ? null : records.get(position).get(field);
    }

    public String getString(String field) {
        Object value = getFieldValue(field);
        return value == null ? null : String.valueOf(value);
    }

    /** Starts a new record with the geometry; its values follow, and update (or the batch's) stores it. */
    public void addNew(Geometry geometry) {
        keepAdded();
        added = new DatasetVector.Record();
        added.geometry = geometry;
    }

    public void setFieldValue(String field, Object value) {
        (added != null ? added : records.get(position)).values.put(field, value);
    }

    public void setString(String field, String value) {
        setFieldValue(field, value);
    }

    public void update() {
        if (added != null) {
            dataset.append(added);
            records.add(added);
            added = null;
        }
    }

    public void close() {
    }

    public void dispose() {
    }

    private void keepAdded() {
        if (batchMode && added != null) {
            batch.add(added);
            added = null;
        }
    }
}
