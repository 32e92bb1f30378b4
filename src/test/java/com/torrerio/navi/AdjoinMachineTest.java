/*
 * Checks how AdjoinMachine builds its LadderLinkTable from the CON_INFO tables of a datasource. In
 * this data a row's TO_CON of "CON" plus an FT_ID links it to that node, so A, B and C form one
 * chain spread over two tables. The first test expects one link record for every ordered pair of
 * distinct nodes in the chain, and expects a second call to return the same dataset without adding
 * records. The second test expects a link back to B to end the chain, which still gives six
 * records.
 */
package com.torrerio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.Recordset;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class AdjoinMachineTest {

    /** Adds a T...CON_INFO table with one connection per row: FT_ID, FL_ID, TO_CON. */
    static void addConnections(Datasource datasource, String name, String[]... rows) {
        DatasetVector table = datasource.getDatasets().create(new DatasetVectorInfo(name, DatasetType.TABULAR));
        Recordset editor = table.getRecordset(false, CursorType.DYNAMIC);
        for (String[] row : rows) {
            // The table is tabular, so each row is added with no geometry.
            editor.addNew(null);
            editor.setString("FT_ID", row[0]);
            editor.setString("FL_ID", row[1]);
            editor.setString("TO_CON", row[2]);
            editor.update();
        }
    }

    @Test
    public void linkTableHoldsEveryOrderedPairOfAChain() {
        Datasource datasource = new Datasource();
        addConnections(datasource, "T1CON_INFO", new String[] {"A", "F1", "CONB"});
        addConnections(datasource, "T2CON_INFO", new String[] {"B", "F2", "CONC"}, new String[] {"C", "F3", ""});

        Dataset link = new AdjoinMachine().getLinkDataset(datasource);
        assertEquals("LadderLinkTable", link.getName());
        Recordset records = ((DatasetVector) link).getRecordset(false, CursorType.STATIC);
        Set<String> pairs = new HashSet<>();
        for (; !records.isEOF(); records.moveNext()) {
            // Each pair becomes a key of node id, line id and source table, then ">", then the
            // same three fields for the target node.
            pairs.add(records.getString("FT_ID") + records.getString("FL_ID") + records.getString("FL_DATASET") + ">"
                    + records.getString("TO_CON") + records.getString("TO_FLID") + records.getString("TO_FL_DATASET"));
        }
        Set<String> expected = new HashSet<>();
        // Three nodes give 3 × 2 = 6 ordered pairs, with no pair from a node to itself.
        String[] nodes = {"AF1T1CON_INFO", "BF2T2CON_INFO", "CF3T2CON_INFO"};
        for (String from : nodes) {
            for (String to : nodes) {
                if (!from.equals(to)) {
                    expected.add(from + ">" + to);
                }
            }
        }
        assertEquals(expected, pairs);
        assertEquals(6, records.getRecordCount());

        // A new machine finds the existing table and returns that same object, and its record
        // count stays at 6.
        assertSame(link, new AdjoinMachine().getLinkDataset(datasource));
        assertEquals(6, ((DatasetVector) link).getRecordset(false, CursorType.STATIC).getRecordCount());
    }

    /**
     * The timeout turns an endless walk around the B to C to B loop into a test failure.
     */
    @Test(timeout = 20000)
    public void aChainThatRunsIntoALoopEndsThere() {
        Datasource datasource = new Datasource();
        addConnections(datasource, "T1CON_INFO", new String[] {"A", "F1", "CONB"}, new String[] {"B", "F2", "CONC"},
                new String[] {"C", "F3", "CONB"});
        Dataset link = new AdjoinMachine().getLinkDataset(datasource);
        // A, B and C still give the same six ordered pairs as the open chain.
        assertEquals(6, ((DatasetVector) link).getRecordset(false, CursorType.STATIC).getRecordCount());
    }
}
