/*
 * Feeds a ListView with one row for each visible item built from a map's layers and a type value.
 * It lets the user expand groups, move layers, create or cancel groups, and switch a layer's
 * visible, selectable and editable flags. Every structural change goes through LayerListUtil on
 * the full item list and then re-derives the visible list, because every list position indexes the
 * visible list. Each row is a SwipeMenuView whose holder keeps the inline and swipe-menu icons,
 * one shared click listener and the row's current position. Flag changes update the Layer, the
 * item's icon ids and the map.
 */
package com.torrerio.mapping.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrerio.mapping.Layer;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.R;
import com.torrerio.mapping.ThemeType;

import java.util.List;

public class LayerListAdapter extends BaseAdapter {
	protected Context context;
	/**
	 * Every item built from the map's layers; expansion state is kept on these items.
	 */
	protected List<LayerItem> layerItems;
	/**
	 * The items currently shown, derived from layerItems; positions from the list and the holders
	 * index this list, so it is rebuilt after each change to layerItems or to expansion.
	 */
	protected List<LayerItem> visibleItems;
	protected LayoutInflater inflater;
	private Map mapModel;

	public LayerListAdapter(ListView listView, Context context, Map map, int type) {
		this.context = context;
		mapModel = map;
		layerItems = LayerListUtil.buildItems(mapModel.getLayers(), type);
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		inflater = LayoutInflater.from(context);

		// Tapping anywhere on a row toggles its expansion, the same as tapping its expansion icon.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggleExpanded(position);
			}
		});
	}

	public void rebuildGroup(int position) {
		// The position is read against the current visibleItems, which is replaced only after
		// createGroup returns.
		LayerListUtil.createGroup(position, mapModel, visibleItems, layerItems);
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		notifyDataSetChanged();
	}

	public void collapseGroup(int position) {
		// Same order as rebuildGroup: the old visible list is passed in, then re-derived and
		// redrawn.
		LayerListUtil.cancelGroup(position, visibleItems, layerItems);
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		notifyDataSetChanged();
	}

	public void moveLayer(int fromPos, int toPos) {
		// Equal positions return before the map is touched, so a drop in place causes no refresh
		// or redraw.
		if (fromPos == toPos) {
			return;
		}
		LayerListUtil.moveItem(fromPos, toPos, mapModel, visibleItems, layerItems);
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		// The map is refreshed so its display follows the change moveItem made through mapModel.
		mapModel.refresh();
		notifyDataSetChanged();
	}

	public void toggleExpanded(int position) {
		LayerItem layerItem = visibleItems.get(position);
		// A null entry or a leaf has nothing to expand, so the tap is ignored.
		if (layerItem == null || layerItem.isLeaf()) {
			return;
		}

		// Only the item's flag changes; re-deriving the visible list makes its children appear or
		// vanish.
		layerItem.setExpanded(!layerItem.isExpanded());
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		notifyDataSetChanged();
	}

	public void collapseItem(int position) {
		LayerItem layerItem = visibleItems.get(position);
		if (layerItem == null || layerItem.isLeaf()) {
			return;
		}
		// Unlike toggleExpanded this always collapses; an already collapsed group is just
		// re-derived and redrawn.
		layerItem.setExpanded(false);
		visibleItems = LayerListUtil.getVisibleItems(layerItems);
		notifyDataSetChanged();
	}

	public int getCount() {
		return visibleItems.size();
	}

	public long getItemId(int position) {
		// The id is the position, so ids change whenever items move or groups expand or collapse.
		return position;
	}

	public Object getItem(int position) {
		return visibleItems.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayerItem layerItem = visibleItems.get(position);
		View itemView = bindItemView(layerItem, position, convertView, parent);
		View listLayerView = itemView.findViewById(R.id.ly_layer_list);
		// The indent grows 30 pixels per level, e.g. an item at level 2 gets 60 px of left
		// padding; the other sides stay at 1 px.
		listLayerView.setPadding(30 * layerItem.getLevel(), 1, 1, 1);
		return itemView;
	}

	private View bindItemView(final LayerItem layerItem, int position, View convertView,
			ViewGroup parent) {
		// A new row pairs the item layout with the swipe-menu layout in one SwipeMenuView and tags
		// it with a new holder; a recycled row reuses its tag. Both paths store the new position,
		// because the holder's listener acts on whatever position it holds at click time.
		View itemView = convertView;
		LayerItemHolder holder;
		if (itemView == null) {
			View view = ViewHelper.inflate(context, R.layout.ui_layer_list_item, null);
			View viewItem = ViewHelper.inflate(context, R.layout.swipe_menuview_item, null);
			itemView = new SwipeMenuView(view, viewItem, null, null);
			((SwipeMenuView) itemView).setPosition(position);

			holder = new LayerItemHolder(itemView);
			holder.setPosition(position);
			itemView.setTag(holder);
		} else {
			((SwipeMenuView) itemView).setPosition(position);
			holder = (LayerItemHolder) itemView.getTag();
			holder.setPosition(position);
		}

		// An icon id of -1 means the item has no such icon; the expansion icon goes INVISIBLE so
		// it keeps its space and names stay aligned, while the others go GONE.
		if (layerItem.getExpansionIcon() == -1) {
			holder.expansionIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.expansionIcon.setVisibility(View.VISIBLE);
			holder.expansionIcon.setImageDrawable(loadDrawable(layerItem.getExpansionIcon()));
		}

		if (layerItem.getEditIcon() == -1) {
			holder.editIcon.setVisibility(View.GONE);
		} else {
			holder.editIcon.setVisibility(View.VISIBLE);
			holder.editIcon.setImageDrawable(loadDrawable(layerItem.getEditIcon()));
		}

		if (layerItem.getSwipeEditIcon() == -1) {
			holder.swipeEditIcon.setVisibility(View.GONE);
		} else {
			holder.swipeEditIcon.setVisibility(View.VISIBLE);
			holder.swipeEditIcon.setImageDrawable(loadDrawable(layerItem.getSwipeEditIcon()));
		}

		if (layerItem.getSelectableIcon() == -1) {
			holder.selectableIcon.setVisibility(View.GONE);
		} else {
			holder.selectableIcon.setVisibility(View.VISIBLE);
			holder.selectableIcon.setImageDrawable(loadDrawable(layerItem.getSelectableIcon()));
		}

		if (layerItem.getSwipeSelectableIcon() == -1) {
			holder.swipeSelectableIcon.setVisibility(View.GONE);
		} else {
			holder.swipeSelectableIcon.setVisibility(View.VISIBLE);
			holder.swipeSelectableIcon.setImageDrawable(loadDrawable(layerItem.getSwipeSelectableIcon()));
		}

		// Only groups show the swipe action that cancels a group.
		if (layerItem.isLeaf()) {
			holder.swipeCancelIcon.setVisibility(View.GONE);
		} else {
			holder.swipeCancelIcon.setVisibility(View.VISIBLE);
		}

		// These three icons and the name are set on every bind with no -1 check.
		holder.visibleIcon.setImageDrawable(loadDrawable(layerItem.getVisibleIcon()));
		holder.typeIcon.setImageDrawable(loadDrawable(layerItem.getTypeIcon()));
		holder.swipeVisibleIcon.setImageDrawable(loadDrawable(layerItem.getSwipeVisibleIcon()));
		holder.nameText.setText(layerItem.getName());
		return itemView;
	}

	/**
	 * Each call loads the drawable again through the context's resources; nothing is cached
	 * between binds.
	 */
	private Drawable loadDrawable(int resId) {
		return ViewHelper.getResources(context).getDrawable(resId);
	}

	/**
	 * One row's views plus the position it is bound to; the views are found once when the row is
	 * created and keep this holder's listener, so a recycled row's clicks follow setPosition.
	 */
	class LayerItemHolder {
		int position = 0;
		SwipeMenuView swipeView = null;

		ImageView expansionIcon;
		ImageView visibleIcon;
		ImageView selectableIcon;
		ImageView editIcon;
		ImageView catchIcon;
		ImageView typeIcon;
		TextView nameText;

		ImageView swipeVisibleIcon;
		ImageView swipeSelectableIcon;
		ImageView swipeEditIcon;
		ImageView swipeCatchIcon;
		ImageView swipeCancelIcon;
		ImageView swipeNewGroupIcon;

		/**
		 * One listener serves every clickable icon and dispatches on the view id; swipe-menu
		 * actions close the menu before acting, and both inline and swipe toggles pass notify true
		 * to flip the flag.
		 */
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.img_expansion) {
					toggleExpanded(position);
				}

				if (id == R.id.img_swipe_layer_visible) {
					swipeView.closeMenu();
					toggleVisible(position);
				}

				if (id == R.id.img_layer_visible) {
					toggleVisible(position);
				}

				if (id == R.id.img_swipe_layer_selectable) {
					swipeView.closeMenu();
					toggleSelectable(position, true);
				}

				if (id == R.id.img_layer_selectable) {
					toggleSelectable(position, true);
				}
				if (id == R.id.img_swipe_layer_edit) {
					swipeView.closeMenu();
					toggleEditable(position, true);
				}
				if (id == R.id.img_layer_edit) {
					toggleEditable(position, true);
				}

				if (id == R.id.img_swipe_cancel_group) {
					swipeView.closeMenu();
					collapseGroup(position);
				}
				if (id == R.id.img_swipe_new_group) {
					swipeView.closeMenu();
					rebuildGroup(position);
				}

			}
		};

		public LayerItemHolder(View convertView) {
			// The view must be the SwipeMenuView built in bindItemView, since it is cast and
			// searched for every icon id.
			swipeView = (SwipeMenuView) convertView;

			expansionIcon = (ImageView) convertView.findViewById(R.id.img_expansion);
			expansionIcon.setOnClickListener(clickListener);
			visibleIcon = (ImageView) convertView.findViewById(R.id.img_layer_visible);
			visibleIcon.setOnClickListener(clickListener);
			selectableIcon = (ImageView) convertView.findViewById(R.id.img_layer_selectable);
			selectableIcon.setOnClickListener(clickListener);
			editIcon = (ImageView) convertView.findViewById(R.id.img_layer_edit);
			editIcon.setOnClickListener(clickListener);
			catchIcon = (ImageView) convertView.findViewById(R.id.img_layer_catch);
			catchIcon.setOnClickListener(clickListener);
			typeIcon = (ImageView) convertView.findViewById(R.id.img_layer_type);
			nameText = (TextView) convertView.findViewById(R.id.txt_layer_name);

			swipeVisibleIcon = (ImageView) convertView.findViewById(R.id.img_swipe_layer_visible);
			swipeSelectableIcon = (ImageView) convertView
					.findViewById(R.id.img_swipe_layer_selectable);
			swipeEditIcon = (ImageView) convertView.findViewById(R.id.img_swipe_layer_edit);
			swipeCatchIcon = (ImageView) convertView.findViewById(R.id.img_swipe_layer_catch);
			swipeCancelIcon = (ImageView) convertView.findViewById(R.id.img_swipe_cancel_group);
			swipeNewGroupIcon = (ImageView) convertView.findViewById(R.id.img_swipe_new_group);

			swipeVisibleIcon.setOnClickListener(clickListener);
			swipeSelectableIcon.setOnClickListener(clickListener);
			swipeEditIcon.setOnClickListener(clickListener);
			swipeCatchIcon.setOnClickListener(clickListener);
			swipeCancelIcon.setOnClickListener(clickListener);
			swipeNewGroupIcon.setOnClickListener(clickListener);
		}

		public void setPosition(int position) {
			this.position = position;
		}

		private void toggleVisible(int position) {
			LayerItem layerItem = (LayerItem) getItem(position);
			Layer layer = layerItem.getLayer();
			if (layer.isVisible()) { // 可见就将其不可见
				// Hiding also cancels the map's current operation and clears the layer's
				// selection. It sets the unselectable and unedit icon ids on the item and on this
				// row's views.
				layer.setVisible(false);

				layerItem.setVisibleIcon(R.drawable.com_layer_invisible);
				layerItem.setSwipeVisibleIcon(R.drawable.com_layer_invisible_2);

				// 取消操作，使其处于自由状态
				mapModel.getMapView().getMapControl().cancel();
				// 取消选择
				if (layer.getSelection() != null) {
					layer.getSelection().clear();
				}
				layerItem.setSelectableIcon(R.drawable.com_layer_unselectable);
				layerItem.setSwipeSelectableIcon(R.drawable.com_layer_unselectable_2);
				// These row views are set directly because toggleVisible does not redraw the list.
				selectableIcon.setImageDrawable(loadDrawable(layerItem.getSelectableIcon()));
				swipeSelectableIcon.setImageDrawable(loadDrawable(layerItem.getSwipeSelectableIcon()));

				layerItem.setEditIcon(R.drawable.com_layer_unedit);
				layerItem.setSwipeEditIcon(R.drawable.com_layer_unedit_2);
				editIcon.setImageDrawable(loadDrawable(layerItem.getEditIcon()));
				swipeEditIcon.setImageDrawable(loadDrawable(layerItem.getSwipeEditIcon()));

			} else {
				// Visibility is set first because toggleSelectable and toggleEditable return at
				// once for a hidden layer; with notify false they re-apply the current flags and
				// icons rather than flipping them.
				layer.setVisible(true);
				layerItem.setVisibleIcon(R.drawable.com_layer_visible);
				layerItem.setSwipeVisibleIcon(R.drawable.com_layer_visible_2);

				toggleSelectable(position, false);
				toggleEditable(position, false);
			}
			mapModel.refresh();
			visibleIcon.setImageDrawable(loadDrawable(layerItem.getVisibleIcon()));
			swipeVisibleIcon.setImageDrawable(loadDrawable(layerItem.getSwipeVisibleIcon()));
		}

		private void toggleSelectable(int position, boolean notify) {
			LayerItem layerItem = (LayerItem) getItem(position);
			Layer layer = layerItem.getLayer();
			if (!layer.isVisible()) {
				return;
			}

			// With notify true, a selectable layer is switched off and any other is made
			// selectable. With notify false the state is kept: a selectable layer gives false or
			// false, so the else branch sets it selectable again. A layer with a LABEL theme is
			// never made selectable; its state stays, but the icons still refresh.
			if ((layer.isSelectable() && notify) || (!layer.isSelectable() && !notify)) {
				layer.setSelectable(false);
				layerItem.setSelectableIcon(R.drawable.com_layer_unselectable);
				layerItem.setSwipeSelectableIcon(R.drawable.com_layer_unselectable_2);
				if (layer.getSelection() != null) {
					layer.getSelection().clear();
				}
				// 取消操作，使其处于自由状态
				mapModel.getMapView().getMapControl().cancel();
			} else if (layer.getTheme() == null
					|| (layer.getTheme() != null && layer.getTheme().getType() != ThemeType.LABEL)) {
				layer.setSelectable(true);
				layerItem.setSelectableIcon(R.drawable.com_layer_selectable);
				layerItem.setSwipeSelectableIcon(R.drawable.com_layer_selectable_2);
			}
			mapModel.refresh();
			selectableIcon.setImageDrawable(loadDrawable(layerItem.getSelectableIcon()));
			swipeSelectableIcon.setImageDrawable(loadDrawable(layerItem.getSwipeSelectableIcon()));
		}

		private void toggleEditable(int position, boolean notify) {
			LayerItem layerItem = (LayerItem) getItem(position);
			Layer layer = layerItem.getLayer();
			if (!layer.isVisible()) {
				return;
			}

			// Same decision as in toggleSelectable, applied to the editable flag.
			if ((layer.isEditable() && notify) || (!layer.isEditable() && !notify)) {
				layer.setEditable(false);
				layerItem.setEditIcon(R.drawable.com_layer_unedit);
				layerItem.setSwipeEditIcon(R.drawable.com_layer_unedit_2);
				// 取消操作，使其处于自由状态
				mapModel.getMapView().getMapControl().cancel();
			} else if (layer.getTheme() == null
					|| (layer.getTheme() != null && layer.getTheme().getType() != ThemeType.LABEL)) {
				layer.setEditable(true);
				// Runs over all items after this layer is made editable and before this item's
				// icons are set.
				LayerListUtil.updateEditState(layerItems);
				layerItem.setEditIcon(R.drawable.com_layer_edit);
				layerItem.setSwipeEditIcon(R.drawable.com_layer_edit_2);
			}
			mapModel.refresh();
			// The list is redrawn here instead of setting this row's views, so every row rebinds
			// with the new icon ids.
			notifyDataSetChanged();
		}
	}

	
}
