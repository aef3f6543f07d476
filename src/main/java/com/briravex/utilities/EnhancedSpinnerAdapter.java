/*
 * A SpinnerAdapter over id-to-title pairs kept in a SparseArray, so a position is an index in
 * ascending id order and an item id is its key. The constructors copy from a sparse array, a list
 * or an array, the last two using each element's index as its id; addItem inserts entries and
 * notifies the registered DataSetObservers. getView and getDropDownView inflate a new row on every
 * call and shorten the title to a different length for each. getItemIndex maps an id or a title
 * back to a position, or NO_ITEM when nothing matches.
 */
package com.briravex.utilities;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.briravex.cputweaks.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Title length limit for the closed spinner; the drop-down list allows a longer one.
	 */
	private static final int MAX_SHORT_TITLE_LENGTH = 25;
	private static final int MAX_DROP_DOWN_TITLE_LENGTH = 40;
	
	/**
	 * Returned by getItemIndex when no item matches.
	 */
	public static final int NO_ITEM = -1;
	
	private Context iContext;
	private SparseArray<String> iItems;
	private List<DataSetObserver> iObservers;
	
	public EnhancedSpinnerAdapter(Context context, SparseArray<String> items) {
		super();
		iContext = context;
		iItems = new SparseArray<String>();
		// Entries are copied one by one, so later changes to the caller's array do not reach the
		// adapter.
		if (items != null) for (int i=0;i<items.size();i++) iItems.put(items.keyAt(i), items.valueAt(i));
		iObservers = new ArrayList<DataSetObserver>();
	}
	
	public EnhancedSpinnerAdapter(Context context, List<String> items) {
		// Starts from an empty map, then uses each list index as the item id.
		this(context);
		if (items != null) for (int i=0;i<items.size();i++) iItems.put(i, items.get(i));
	}
	
	public EnhancedSpinnerAdapter(Context context, String[] items) {
		this(context);
		if (items != null) for (int i=0;i<items.length;i++) iItems.put(i, items[i]);
	}
	
	EnhancedSpinnerAdapter(Context context) {
		this(context, (SparseArray<String>) null);
	}
	
	public int addItem(int id, String title) {
		iItems.put(id, title);
		notifyDataSetChanged();
		// Returns size minus one, the last position; that is where the new item sits only when its
		// id exceeds every existing id, and reusing an id replaces its title without changing the
		// size.
		return iItems.size()-1;
	}
	
	public void addItem(String title) {
		// The id follows the largest one, which SparseArray keeps last. With ids {0, 2}, the next id
		// is 3.
		addItem((iItems.size() == 0) ? 0 : iItems.keyAt(iItems.size()-1) + 1, title);
	}
	
	@Override
	public int getCount() {
		return iItems.size();
	}

	@Override
	public Object getItem(int position) {
		return iItems.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return iItems.keyAt(position);
	}
	
	public int getItemIndex(long id) {
		for (int i=0;i<iItems.size();i++) if (iItems.keyAt(i) == id) return i;
		return NO_ITEM;
	}
	
	public int getItemIndex(String title) {
		// Returns the first match when titles repeat.
		for (int i=0;i<iItems.size();i++) if (iItems.valueAt(i).equals(title)) return i;
		return NO_ITEM;
	}
	
	@Override
	public int getItemViewType(int position) {
		return android.R.layout.simple_spinner_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; a row is inflated on every call.
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_spinner_item, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_SHORT_TITLE_LENGTH));
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			// Null observers and observers already registered are ignored.
			if ((observer != null) && (! iObservers.contains(observer))) iObservers.add(observer);
		}	
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (iObservers) {
			if (observer != null) iObservers.remove(observer);
		}
	}
	
    public void notifyDataSetChanged() {
    	// Called by addItem, so observers hear of each insertion right away.
    	synchronized (iObservers) { for (DataSetObserver observer : iObservers) { observer.onChanged(); } }
    }

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The app's own drop-down layout must contain a TextView with id android.R.id.text1.
		View view = ((LayoutInflater) iContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_spinner_dropdown_item, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(StringUtilities.reduce((String) getItem(position), MAX_DROP_DOWN_TITLE_LENGTH));
		return view;
	}

	public List<Integer> getIdentifiers() {
		List<Integer> result = new ArrayList<Integer>();
		// Ids come out in ascending order, matching the positions.
		for (int i=0;i<iItems.size();i++) result.add(iItems.keyAt(i));
		return result;
	}
	
	public List<String> getValues() {
		List<String> result = new ArrayList<String>();
		for (int i=0;i<iItems.size();i++) result.add(iItems.valueAt(i));
		return result;
	}
}
