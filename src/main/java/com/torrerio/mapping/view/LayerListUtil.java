/*
 * Keeps a flat, depth-first list of rows, with each group followed by its members one level
 * deeper. It edits map layers and rows together so that the list mirrors the map. A row's
 * descendants are found by position and level alone, so each edit must keep that order.
 */
package com.torrerio.mapping.view;

import com.torrerio.mapping.Layer;
import com.torrerio.mapping.LayerGroup;
import com.torrerio.mapping.Layers;
import com.torrerio.mapping.Map;

import java.util.ArrayList;
import java.util.List;

/**
 * 图层列表项的构建与维护：每个图层一项，按地图中的顺序，分组的图层在分组之后、层级加一；
 * 新建分组、取消分组和移动图层时，列表项与地图图层保持一致
 */
class LayerListUtil {

	/**
	 * 构建地图图层的列表项
	 * @param layers 地图的图层集合
	 * @param type 列表类型，各类型都列出全部图层
	 */
	static List<LayerItem> buildItems(Layers layers, int type) {
		List<LayerItem> items = new ArrayList<LayerItem>();
		addItems(layers, 0, null, items);
		return items;
	}

	private static void addItems(Layers layers, int level, LayerItem parent, List<LayerItem> items) {
		for (int i = 0; i < layers.getCount(); i++) {
			LayerItem item = new LayerItem(layers.get(i), level, parent);
			items.add(item);
			if (!item.isLeaf()) {
				addItems(((LayerGroup) layers.get(i)).getLayers(), level + 1, item, items);
			}
		}
	}

	/**
	 * 展开的分组之下的列表项
	 */
	static List<LayerItem> getVisibleItems(List<LayerItem> items) {
		List<LayerItem> visibleItems = new ArrayList<LayerItem>();
		for (LayerItem item : items) {
			boolean shown = true;
			for (LayerItem parent = item.getParent(); parent != null && shown; parent = parent.getParent()) {
				shown = parent.isExpanded();
			}
			if (shown) {
				visibleItems.add(item);
			}
		}
		return visibleItems;
	}

	/** 列表项及其所有下级项 */
	private static List<LayerItem> block(LayerItem item, List<LayerItem> items) {
		int start = items.indexOf(item);
		int end = start + 1;
		// This relies on depth-first order: for rows at levels 0, 1, 2, 1, 0, the block of the
		// first row covers four rows and ends before the last. The result is a view of the list
		// and is valid only until the list changes size.
		while (end < items.size() && items.get(end).getLevel() > item.getLevel()) {
			end++;
		}
		return items.subList(start, end);
	}

	private static void shiftLevels(List<LayerItem> items, int delta) {
		for (LayerItem item : items) {
			item.setLevel(item.getLevel() + delta);
		}
	}

	/**
	 * 为 position 处的图层新建分组，分组占据图层原来的位置
	 */
	static void createGroup(int position, Map map, List<LayerItem> visibleItems, List<LayerItem> layerItems) {
		LayerItem item = visibleItems.get(position);
		Layer layer = item.getLayer();
		Layers owner = layer.getOwner();
		LayerGroup group = owner.insertGroup(owner.indexOf(layer), "Group_" + layer.getName());
		group.getLayers().insert(0, layer);

		LayerItem groupItem = new LayerItem(group, item.getLevel(), item.getParent());
		groupItem.setExpanded(true);
		int index = layerItems.indexOf(item);
		// Shifts before the add below, while the block view is still valid; if the layer is itself
		// a group, its members move one level deeper with it.
		shiftLevels(block(item, layerItems), 1);
		item.setParent(groupItem);
		layerItems.add(index, groupItem);
		map.refresh();
	}

	/**
	 * 取消 position 处的分组，其图层依次占据分组的位置
	 */
	static void cancelGroup(int position, List<LayerItem> visibleItems, List<LayerItem> layerItems) {
		LayerItem groupItem = visibleItems.get(position);
		if (groupItem.isLeaf()) {
			return;
		}
		LayerGroup group = (LayerGroup) groupItem.getLayer();
		Layers owner = group.getOwner();
		int at = owner.indexOf(group);
		while (group.getLayers().getCount() > 0) {
			// at++ keeps the order: with members A and B and the group at index 3, A lands at 3, B
			// at 4, and the group moves to 5. The loop relies on each insert taking the layer out
			// of the group.
			owner.insert(at++, group.getLayers().get(0));
		}
		owner.remove(group);

		List<LayerItem> members = block(groupItem, layerItems);
		for (LayerItem member : members) {
			if (member.getParent() == groupItem) {
				member.setParent(groupItem.getParent());
			}
		}
		shiftLevels(members, -1);
		// Removed last, because members is a view and removing the row first would invalidate it.
		layerItems.remove(groupItem);
	}

	/**
	 * 把 fromPos 处的图层移到 toPos 处图层的位置：下移时在其后，上移时在其前
	 */
	static void moveItem(int fromPos, int toPos, Map map, List<LayerItem> visibleItems, List<LayerItem> layerItems) {
		LayerItem source = visibleItems.get(fromPos);
		LayerItem target = visibleItems.get(toPos);
		// Copied because removeAll below would invalidate a view; a target inside this block, such
		// as a group's own member, ends the move.
		List<LayerItem> moved = new ArrayList<LayerItem>(block(source, layerItems));
		if (moved.contains(target)) {
			return;
		}
		boolean down = fromPos < toPos;
		Layers owner = target.getLayer().getOwner();
		source.getLayer().getOwner().remove(source.getLayer());
		// The index is read after the removal: for [A, B, C], moving A down onto C gives [B, C]
		// and then [B, C, A].
		owner.insert(owner.indexOf(target.getLayer()) + (down ? 1 : 0), source.getLayer());

		layerItems.removeAll(moved);
		List<LayerItem> targetBlock = block(target, layerItems);
		// Moving down lands after the target's whole block, so a group target keeps its members
		// together.
		int index = layerItems.indexOf(target) + (down ? targetBlock.size() : 0);
		// Example: a row at level 2 dropped on a level-0 row shifts the whole moved block by -2.
		shiftLevels(moved, target.getLevel() - source.getLevel());
		source.setParent(target.getParent());
		layerItems.addAll(index, moved);
	}

	/**
	 * 按各图层是否可编辑更新编辑图标
	 */
	static void updateEditState(List<LayerItem> layerItems) {
		for (LayerItem item : layerItems) {
			if (item.isLeaf()) {
				item.updateEditIcons();
			}
		}
	}
}
