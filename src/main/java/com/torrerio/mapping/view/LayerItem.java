/*
 * Describes one row of the layer tree: the layer it shows, its depth, its parent row, whether a
 * group row is expanded, and the icon resource ids chosen from the layer's state. The icons are
 * fixed when the row is built. updateEditIcons refreshes only the edit pair, and the setters let
 * callers change the others. Group rows get no selectable or edit icons.
 */
package com.torrerio.mapping.view;

import com.torrerio.data.DatasetType;
import com.torrerio.mapping.Layer;
import com.torrerio.mapping.LayerGroup;
import com.torrerio.mapping.R;

/**
 * 图层列表中的一项：一个图层或图层分组，及其在树中的层级和各图标
 */
class LayerItem {
	private final Layer layer;
	private int level;
	private LayerItem parent;
	/**
	 * Starts collapsed, so a new group row hides its members until it is expanded.
	 */
	private boolean expanded = false;
	private int visibleIcon;
	private int swipeVisibleIcon;
	/**
	 * The selectable and edit icons stay -1 on group rows, meaning no icon.
	 */
	private int selectableIcon = -1;
	private int swipeSelectableIcon = -1;
	private int editIcon = -1;
	private int swipeEditIcon = -1;

	/**
	 * 图标按图层的状态设置；分组没有可选和可编辑图标
	 */
	LayerItem(Layer layer, int level, LayerItem parent) {
		this.layer = layer;
		this.level = level;
		this.parent = parent;
		boolean visible = layer.isVisible();
		visibleIcon = visible ? R.drawable.com_layer_visible : R.drawable.com_layer_invisible;
		swipeVisibleIcon = visible ? R.drawable.com_layer_visible_2 : R.drawable.com_layer_invisible_2;
		if (isLeaf()) {
			updateEditIcons();
			// A hidden layer always shows the unselectable icon; for example, an invisible layer
			// that is selectable still gets com_layer_unselectable.
			boolean selectable = visible && layer.isSelectable();
			selectableIcon = selectable ? R.drawable.com_layer_selectable : R.drawable.com_layer_unselectable;
			swipeSelectableIcon = selectable ? R.drawable.com_layer_selectable_2 : R.drawable.com_layer_unselectable_2;
		}
	}

	/**
	 * 按图层是否可编辑设置编辑图标
	 */
	void updateEditIcons() {
		// Same rule as for selectability: the edit icon shows editable only when the layer is both
		// visible and editable.
		boolean editable = layer.isVisible() && layer.isEditable();
		editIcon = editable ? R.drawable.com_layer_edit : R.drawable.com_layer_unedit;
		swipeEditIcon = editable ? R.drawable.com_layer_edit_2 : R.drawable.com_layer_unedit_2;
	}

	Layer getLayer() {
		return layer;
	}

	String getName() {
		return layer.getName();
	}

	/** 不是分组的图层为叶子 */
	boolean isLeaf() {
		return !(layer instanceof LayerGroup);
	}

	int getLevel() {
		return level;
	}

	void setLevel(int level) {
		this.level = level;
	}

	LayerItem getParent() {
		return parent;
	}

	void setParent(LayerItem parent) {
		this.parent = parent;
	}

	boolean isExpanded() {
		return expanded;
	}

	void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** 分组的展开或折叠图标，图层为 -1 */
	int getExpansionIcon() {
		if (isLeaf()) {
			return -1;
		}
		return expanded ? R.drawable.com_layer_expanded : R.drawable.com_layer_collapsed;
	}

	/** 按分组或数据集类型给出的类型图标 */
	int getTypeIcon() {
		if (!isLeaf()) {
			return R.drawable.com_layer_type_group;
		}
		// A layer without a dataset gives a null type and so falls through to the region icon, as
		// does any type other than point and line.
		DatasetType type = layer.getDataset() == null ? null : layer.getDataset().getType();
		if (type == DatasetType.POINT) {
			return R.drawable.com_layer_type_point;
		}
		return type == DatasetType.LINE ? R.drawable.com_layer_type_line : R.drawable.com_layer_type_region;
	}

	int getVisibleIcon() {
		return visibleIcon;
	}

	void setVisibleIcon(int visibleIcon) {
		this.visibleIcon = visibleIcon;
	}

	int getSwipeVisibleIcon() {
		return swipeVisibleIcon;
	}

	void setSwipeVisibleIcon(int swipeVisibleIcon) {
		this.swipeVisibleIcon = swipeVisibleIcon;
	}

	int getSelectableIcon() {
		return selectableIcon;
	}

	void setSelectableIcon(int selectableIcon) {
		this.selectableIcon = selectableIcon;
	}

	int getSwipeSelectableIcon() {
		return swipeSelectableIcon;
	}

	void setSwipeSelectableIcon(int swipeSelectableIcon) {
		this.swipeSelectableIcon = swipeSelectableIcon;
	}

	int getEditIcon() {
		return editIcon;
	}

	void setEditIcon(int editIcon) {
		this.editIcon = editIcon;
	}

	int getSwipeEditIcon() {
		return swipeEditIcon;
	}

	void setSwipeEditIcon(int swipeEditIcon) {
		this.swipeEditIcon = swipeEditIcon;
	}
}
