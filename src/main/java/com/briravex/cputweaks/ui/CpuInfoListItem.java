/*
 * A two-line row that reports taps by its fixed id to a listener and lets its value line be
 * replaced; TwoLinesListItem draws the title and the value.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;

import com.briravex.utilities.EnhancedArrayAdapter;

/**
 * One row of the CPU information list: a title and its value. A tap reports the row id given to
 * the constructor, not the list position, because rows missing on a device shift the positions.
 */
public class CpuInfoListItem extends TwoLinesListItem implements View.OnClickListener {
	public static interface OnCpuInfoListItemClick {
		public void onCpuInfoListItemClick(int id);
	}
	
	private final int iId;
	private final OnCpuInfoListItemClick iListener;
	
	public CpuInfoListItem(EnhancedArrayAdapter adapter, int id, String title, String value, OnCpuInfoListItemClick listener) {
		super(adapter, title, value, false);
		iId = id;
		iListener = listener;
	}
	
	@Override
	public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		// The row view itself takes the click, so the whole row is the tap target; binding a
		// recycled row replaces the previous item's listener.
		view.setOnClickListener(this);
	}
	
	/**
	 * The new value shows the next time the rows are drawn, which this call requests.
	 */
	public void setValue(String value) {
		iLine2 = value;
		notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View view) {
		if (iListener != null) iListener.onCpuInfoListItemClick(iId);
	}
}
