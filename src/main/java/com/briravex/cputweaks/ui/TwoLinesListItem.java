/*
 * Binds a two-line list row: getLayout names the row layout, and initializeView copies the two
 * stored strings into its line1 and line2 views, showing the second as single-line or wrapping
 * according to the flag given at construction.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

/**
 * List row with a title line and a second line below it. Subclasses may keep the layout, which
 * must hold the line1 and line2 text views, and fill more views after calling initializeView.
 */
public class TwoLinesListItem extends EnhancedListItem {
	protected String iLine1;
	protected String iLine2;
	/**
	 * With false the second line is kept to one line; with true it wraps and keeps its line
	 * breaks.
	 */
	private final boolean iMultiLine;
	
	public TwoLinesListItem(EnhancedArrayAdapter adapter, String line1, String line2, boolean multi_line) {
		super(adapter);
		iLine1 = line1;
		iLine2 = line2;
		iMultiLine = multi_line;
	}
	
	public int getLayout() {
		return R.layout.two_lines_list_item;
	}
	
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.line1)).setText(iLine1);
		TextView text = (TextView) view.findViewById(R.id.line2);
		// Set both ways on every bind, so a row view always ends up in the mode of the item it
		// shows.
		text.setSingleLine(!iMultiLine);
		text.setText(iLine2);
	}
}
