/*
 * An alert dialog that lets the user pick an integer between a minimum and a maximum in fixed
 * steps with a seek bar, optionally with a check box that can switch the seek bar off. Every
 * constructor ends in init, which inflates the layout, stores the range, maps the starting value
 * to a seek bar position and registers the dialog as listener of both widgets. The seek bar holds
 * step indices counted from zero, and onProgressChanged and getProgress turn an index back into a
 * value as min + index * stepSize, so the shown number and the returned one agree. Callers read
 * the result through getProgress and isChecked.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.LogUtilities;

public class RangedIntegerSelectionDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
		/**
		 * When true, checking the box disables the seek bar and unchecking enables it again; when
		 * false the box has no effect on the seek bar.
		 */
		private boolean iDisableSeekBarIfCheckChecked;
		private int iMin;
		private int iMax;
		/**
		 * Divides the range in init, so a stepSize of zero makes init throw ArithmeticException.
		 */
		private int iStepSize;
		private TextView iProgressView;
		private SeekBar iSeekBar;
		private CheckBox iCheckBox;
		
		public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkTitle, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int value, int max, int stepSize) {
			super(context);
			init(title, subtitle, checkTitle, checked, disableSeekBarIfCheckChecked, min, value, max, stepSize);
			LogUtilities.show(this, "Class created");
		}
		
		public RangedIntegerSelectionDialog(Context context, String title, String subtitle, String checkTitle, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int value, int max) {
			// Step size defaults to 1, so every integer in the range can be picked.
			this(context, title, subtitle, checkTitle, checked, disableSeekBarIfCheckChecked, min, value, max, 1);
		}
		
		public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max, int stepSize) {
			// A null check title means no check box is shown.
			this(context, title, subtitle, null, false, false, min, value, max, stepSize);
		}
		
		public RangedIntegerSelectionDialog(Context context, String title, String subtitle, int min, int value, int max) {
			this(context, title, subtitle, null, false, false, min, value, max);
		}
		
		public void init(String title, String subtitle, String checkTitle, boolean checked, boolean disableSeekBarIfCheckChecked, int min, int value, int max, int stepSize) {
			View view;
			
			view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ranged_integer_selection_dialog, null);
			setTitle(title);
			iCheckBox = (CheckBox) view.findViewById(R.id.check);
			iCheckBox.setText(checkTitle);
			iCheckBox.setChecked(checked);
			// With a null checkTitle the box is hidden, and the enable rule below then leaves the
			// seek bar enabled whatever checked is.
			iCheckBox.setVisibility((checkTitle == null) ? View.GONE : View.VISIBLE);
			iCheckBox.setOnCheckedChangeListener(this);
			((TextView) view.findViewById(R.id.subtitle)).setText(subtitle);
			((TextView) view.findViewById(R.id.subtitle)).setVisibility((subtitle == null) ? View.GONE : View.VISIBLE);
			iDisableSeekBarIfCheckChecked = disableSeekBarIfCheckChecked;
			iMin = min;
			iMax = max;
			iStepSize = stepSize;
			iSeekBar = (SeekBar) view.findViewById(R.id.seekbar); 
			// Integer division counts whole steps: min 200, max 1000, step 100 gives 8; min 0, max
			// 10, step 3 gives 3, so the highest pickable value is 9.
			iSeekBar.setMax((iMax-iMin)/iStepSize);
			// The start value is turned into a step index rounding toward zero: value 450 with min
			// 200 and step 100 gives index 2, shown as 400.
			iSeekBar.setProgress((value-iMin)/iStepSize);
			// The seek bar is disabled only when the box is visible, checked and the disabling
			// option is on.
			iSeekBar.setEnabled(iCheckBox.getVisibility() == View.GONE || !iCheckBox.isChecked() || !iDisableSeekBarIfCheckChecked);
			iSeekBar.setOnSeekBarChangeListener(this);
			iProgressView = ((TextView) view.findViewById(R.id.value));
			// Built from the seek bar's own progress rather than from value, so the label shows
			// the value snapped to a step.
			iProgressView.setText(Integer.toString(iMin+iSeekBar.getProgress()*iStepSize));
			setView(view);
		}

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			// Runs for programmatic and user changes alike; fromUser is not consulted.
			iProgressView.setText(Integer.toString(iMin+iStepSize*progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {}
		
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (iDisableSeekBarIfCheckChecked) { iSeekBar.setEnabled(!isChecked); }
		}
		
		public int getProgress() {
			// Uses the same formula as the label, so the returned number matches what the user
			// sees.
			return iMin+iSeekBar.getProgress()*iStepSize;
		}
		
		public boolean isChecked() {
			return iCheckBox.isChecked();
		}
	}
