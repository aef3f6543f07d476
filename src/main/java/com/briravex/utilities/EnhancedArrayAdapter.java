/*
 * Adapts a list of EnhancedListItem objects to a ListView. Each item names its layout and fills
 * its own row. The optional layouts array turns layouts into view type numbers, so rows of one
 * layout are recycled only for items of that same layout. reload swaps the whole content with one
 * redraw, and getItems finds the items of one layout.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of EnhancedListItems. Each row is inflated from its item's layout and filled by
 * the item. When the layouts are given, they are the view types and a row view is reused only
 * for an item of the same layout; without them no row view is reused.
 */
public class EnhancedArrayAdapter extends ArrayAdapter<EnhancedListItem> {
	/**
	 * May be null. Its indexes are the view type numbers.
	 */
	private final int[] iLayouts;
	
	public EnhancedArrayAdapter(Context context) {
		this(context, null);
	}
	
	public EnhancedArrayAdapter(Context context, int[] layouts) {
		// The resource 0 is never used, because getView inflates each item's own layout.
		super(context, 0);
		iLayouts = layouts;
	}
	
	/**
	 * Replaces all the items with the given ones, redrawing once.
	 */
	public void reload(List<? extends EnhancedListItem> items) {
		// Stops clear and add from each redrawing the list. ArrayAdapter's notifyDataSetChanged
		// below turns notify-on-change back on.
		setNotifyOnChange(false);
		clear();
		for (EnhancedListItem item : items) add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the items that use the given layout, in list order, or null when there is none.
	 */
	public List<EnhancedListItem> getItems(int layout) {
		List<EnhancedListItem> result = null;
		for (int i=0; i<getCount(); i++) {
			EnhancedListItem item = getItem(i);
			if (item.getLayout() == layout) {
				if (result == null) result = new ArrayList<EnhancedListItem>();
				result.add(item);
			}
		}
		return result;
	}
	
	@Override
	public int getViewTypeCount() {
		// At least 1, because ListView requires a positive count even when no layouts are given.
		return (iLayouts == null || iLayouts.length == 0) ? 1 : iLayouts.length;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (iLayouts != null) {
			int layout = getItem(position).getLayout();
			// The type is the layout's position in the array. For example, layouts {A, B} give an
			// item using B the type 1.
			for (int i=0; i<iLayouts.length; i++) if (iLayouts[i] == layout) return i;
		}
		// A layout missing from the array is reported as IGNORE, so ListView never recycles that
		// row.
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}
	
	@Override
	public View getView(int position, View convert_view, ViewGroup parent) {
		EnhancedListItem item = getItem(position);
		// A recycled view is taken only for a typed row. For a typed row, ListView hands back a
		// view of the same type, and so of the same layout.
		View view = ((convert_view != null) && (getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_IGNORE)) ? convert_view :
			LayoutInflater.from(getContext()).inflate(item.getLayout(), parent, false);
		item.initializeView(getContext(), view, position);
		return view;
	}
}
