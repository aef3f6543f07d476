/*
 * Lets the user pick an integer from a fixed list with a seek bar whose positions are the list's
 * indexes. init maps the starting value to its index, and the progress listener shows the value at
 * the current index through the format. getProgress translates the final position back into the
 * value.
 */
package com.briravex.dialogs;

import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

/**
 * Dialog for picking one integer out of a fixed list of values. The seek bar holds the index in the
 * list, and the shown value is the list entry at that index, written with the value format (for
 * example "%d MHz").
 */
public class FixedIntegerSelectionDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	private String iValueFormat;
	/**
	 * Must not be empty, because the seek bar and getProgress always read at least entry 0.
	 */
	private List<Integer> iValues;
	private TextView iProgressView;
	private SeekBar iSeekBar;

	public FixedIntegerSelectionDialog(Context context, String title, String subtitle, String valueFormat, List<Integer> values, int value) {
		super(context);
		init(title, subtitle, valueFormat, values, value);
		LogUtilities.show(this, "Class created");
	}

	public void init(String title, String subtitle, String valueFormat, List<Integer> values, int value) {
		View view;
		int index;

		view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fixed_integer_selection_dialog, null);
		setTitle(title);
		((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
		((TextView) view.findViewById(R.id.subtitle)).setVisibility((subtitle == null) ? View.GONE : View.VISIBLE);
		iValueFormat = valueFormat;
		iValues = values;
		iSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
		// The positions run 0 to size-1. For example, values [200, 400, 800] give a maximum of 2,
		// and each position maps to one entry.
		iSeekBar.setMax(iValues.size()-1);
		// A value that is not in the list (0 when nothing was stored yet) starts at the first entry.
		index = iValues.indexOf(Integer.valueOf(value));
		iSeekBar.setProgress((index < 0) ? 0 : index);
		iSeekBar.setOnSeekBarChangeListener(this);
		iProgressView = (TextView) view.findViewById(R.id.value);
		// Calls getProgress, so it must come after setProgress to show the starting value and not
		// entry 0.
		iProgressView.setText(String.format(iValueFormat, getProgress()));
		setView(view);
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// progress is an index into the list, never the value itself.
		iProgressView.setText(String.format(iValueFormat, iValues.get(progress)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {}

	/**
	 * Returns the selected value from the list, not its index.
	 */
	public int getProgress() {
		return iValues.get(iSeekBar.getProgress());
	}
}
