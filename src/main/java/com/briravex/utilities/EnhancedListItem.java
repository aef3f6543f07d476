/*
 * Base class for the rows of EnhancedArrayAdapter. Each item keeps its adapter to reach its
 * context and to request redraws. The adapter calls getLayout to choose or recycle a view, then
 * initializeView to fill it.
 */
package com.briravex.utilities;

import android.content.Context;
import android.view.View;

/**
 * One row of an EnhancedArrayAdapter: it names its layout and fills the view inflated from it.
 */
public abstract class EnhancedListItem {
	/**
	 * Set once by the constructor and used for the context and for redraws.
	 */
	protected EnhancedArrayAdapter iAdapter;
	
	public EnhancedListItem(EnhancedArrayAdapter adapter) {
		iAdapter = adapter;
	}
	
	/**
	 * The adapter's context; usable from the subclass constructor already.
	 */
	public Context getContext() {
		return iAdapter.getContext();
	}
	
	/**
	 * Asks the adapter to redraw its rows, e.g. after this item's values changed.
	 */
	public void notifyDataSetChanged() {
		iAdapter.notifyDataSetChanged();
	}
	
	public abstract int getLayout();
	
	/**
	 * The view may be recycled from an earlier item of the same layout, so every field the row
	 * shows must be set each time.
	 */
	public abstract void initializeView(Context context, View view, int position);
}
