/*
 * Tests LayerListAdapter over a map built in setUp: the layers roads, rivers and labels, followed
 * by a group called buildings holding two region layers. The list shows one row for each top-level
 * layer until a group row is expanded. Row icons and adapter methods change both the rows and the
 * map's Layers. click builds a fresh row view for a position and clicks one of its icons, so every
 * click goes through the listeners that getView sets.
 */
package com.torrerio.mapping.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasets;
import com.torrerio.data.Datasource;
import com.torrerio.mapping.Layer;
import com.torrerio.mapping.LayerGroup;
import com.torrerio.mapping.Layers;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.R;
import com.torrerio.mapping.Theme;
import com.torrerio.mapping.ThemeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerListAdapterTest {
    private ListView listView;
    private Map map;
    private Layers layers;
    private Layer roads;
    private Layer rivers;
    private Layer labels;
    private LayerListAdapter adapter;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new MapView(activity).getMapControl().getMap();
        layers = map.getLayers();
        Datasets datasets = new Datasource().getDatasets();
        roads = layers.add(datasets.create(new DatasetVectorInfo("roads", DatasetType.LINE)), false);
        rivers = layers.add(datasets.create(new DatasetVectorInfo("rivers", DatasetType.LINE)), false);
        labels = layers.add(datasets.create(new DatasetVectorInfo("labels", DatasetType.POINT)), false);
        // labels gets a label theme and is made unselectable. Clicking its selectable icon later
        // is expected to leave it unselectable.
        labels.setTheme(new Theme(ThemeType.LABEL));
        labels.setSelectable(false);
        // Inserting at index 3 puts the group after the three layers. Its two layers have no rows
        // until the group row is expanded.
        LayerGroup group = layers.insertGroup(3, "buildings");
        group.getLayers().add(datasets.create(new DatasetVectorInfo("houses", DatasetType.REGION)), false);
        group.getLayers().add(datasets.create(new DatasetVectorInfo("shops", DatasetType.REGION)), false);

        listView = new ListView(activity);
        activity.setContentView(listView);
        adapter = new LayerListAdapter(listView, activity, map, 0);
        listView.setAdapter(adapter);
    }

    private void click(int position, int iconId) {
        adapter.getView(position, null, listView).findViewById(iconId).performClick();
    }

    @Test
    public void groupRowsExpandAndCollapse() {
        assertEquals(4, adapter.getCount());
        View groupRow = adapter.getView(3, null, listView);
        // Expanding the group adds its two layers as rows 4 and 5 at level 1, bringing the count
        // from 4 to 6.
        listView.performItemClick(groupRow, 3, 3);
        assertEquals(6, adapter.getCount());
        assertEquals("shops@2", ((LayerItem) adapter.getItem(5)).getName());
        assertEquals(1, ((LayerItem) adapter.getItem(5)).getLevel());
        click(3, R.id.img_expansion);
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void rowIconsToggleTheLayers() {
        // A selected record on roads lets the test check that hiding a layer also empties its
        // selection.
        roads.getSelection().add(1);
        click(0, R.id.img_layer_visible);
        assertFalse(roads.isVisible());
        assertEquals(0, roads.getSelection().getCount());
        // The swipe icon on the same row makes the layer visible again.
        click(0, R.id.img_swipe_layer_visible);
        assertTrue(roads.isVisible());

        click(2, R.id.img_layer_selectable);
        assertFalse(labels.isSelectable());
        click(1, R.id.img_layer_selectable);
        assertFalse(rivers.isSelectable());
        click(1, R.id.img_swipe_layer_selectable);
        assertTrue(rivers.isSelectable());

        // Only one layer is editable at a time: making rivers editable turns roads off and
        // switches roads' icon back to unedit.
        click(0, R.id.img_layer_edit);
        assertTrue(roads.isEditable());
        assertEquals(R.drawable.com_layer_edit, ((LayerItem) adapter.getItem(0)).getEditIcon());
        click(1, R.id.img_layer_edit);
        assertTrue(rivers.isEditable());
        assertFalse(roads.isEditable());
        assertEquals(R.drawable.com_layer_unedit, ((LayerItem) adapter.getItem(0)).getEditIcon());

        // hiding the editable layer shows its row as not editable at once
        View row = adapter.getView(1, null, listView);
        // The same row view is clicked and checked, so the icon has to change on that view, not
        // only on a row built later.
        row.findViewById(R.id.img_layer_visible).performClick();
        ImageView edit = row.findViewById(R.id.img_layer_edit);
        assertEquals(R.drawable.com_layer_unedit, shadowOf(edit.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void groupsAreMadeAndCancelledInTheRowsAndTheMap() {
        // Making a new group from row 1 wraps rivers in a group at index 1. The rows grow to 5,
        // with rivers shown at level 1 as row 2.
        click(1, R.id.img_swipe_new_group);
        assertEquals(5, adapter.getCount());
        LayerGroup group = (LayerGroup) layers.get(1);
        assertSame(rivers, group.getLayers().get(0));
        assertEquals(1, ((LayerItem) adapter.getItem(2)).getLevel());

        // Cancelling the group puts rivers back at index 1 at level 0, with four layers and four
        // rows.
        click(1, R.id.img_swipe_cancel_group);
        assertEquals(4, adapter.getCount());
        assertSame(rivers, layers.get(1));
        assertEquals(4, layers.getCount());
        assertEquals(0, ((LayerItem) adapter.getItem(1)).getLevel());
    }

    @Test
    public void moveLayerReordersTheMap() {
        // Moving roads from 0 to 2 shifts rivers and labels up by one. Moving it back from 2 to 0
        // restores the order.
        adapter.moveLayer(0, 2);
        assertSame(rivers, layers.get(0));
        assertSame(labels, layers.get(1));
        assertSame(roads, layers.get(2));
        assertEquals("roads@1", ((LayerItem) adapter.getItem(2)).getName());
        adapter.moveLayer(2, 0);
        assertSame(roads, layers.get(0));
    }
}
