/*
 * A list row with a seek bar that sets the voltage for one CPU frequency, kept on a grid of steps
 * above the minimum voltage. Besides user drags, increaseVoltage shifts the value from outside,
 * and isInMinimum and isInMaximum let callers see when either end of the range is reached.
 * storeData writes under a key that holds the frequency, the same key the constructor reads.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.CpuVoltages;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

import java.util.HashMap;

/**
 * One row of the CPU voltages list: the voltage, in mV, used at one CPU frequency. The range
 * and step come from CpuVoltages.
 */
public class CpuVoltageListItem extends EnhancedListItem implements SeekBar.OnSeekBarChangeListener {
	public static interface OnCpuVoltageValueChangedListener {
		public void onCpuVoltageValueChanged(CpuVoltageListItem item);
	}
	
	private final OnCpuVoltageValueChangedListener iListener;
	private final long iFrequency;
	
	private final int iMinVoltage;
	private final int iStepsSize;
	private final int iVoltageSteps;
	private int iCurrentVoltage;
	private final int iInitialVoltage;
	
	/**
	 * The stored value is used when the profile holds CPU voltages and one for this frequency;
	 * otherwise the device's current voltage is.
	 */
	public CpuVoltageListItem(final EnhancedArrayAdapter adapter, final OnCpuVoltageValueChangedListener listener,
			                     final long frequency, final HashMap<String, Object> info, final int device_voltage) {
		super(adapter);
		iListener = listener;
		iFrequency = frequency;
		iMinVoltage = CpuVoltages.getMin();
		iStepsSize = CpuVoltages.getStepSize();
		iVoltageSteps = CpuVoltages.getSteps();
		// getVoltageKey reads iFrequency, so iFrequency must be assigned above this line.
		iInitialVoltage = iCurrentVoltage = getDefaultVoltage((info.containsKey("cpu-voltage-support") &&
				info.containsKey(getVoltageKey()))?((Integer) info.get(getVoltageKey())).intValue():device_voltage);
	}
	
	/**
	 * Snaps down to a whole step and caps at iVoltageSteps steps, as GpuVoltageListItem does.
	 */
	private int getDefaultVoltage(int voltage) {
		// With min 800, step 25 and 30 steps, the top is 1550: 1012 snaps to 1000, 1600 is capped
		// at 1550 and 700 becomes 800.
		return (voltage < iMinVoltage)?iMinVoltage:(iMinVoltage + (Math.min(iVoltageSteps, ((voltage - iMinVoltage) / iStepsSize)) * iStepsSize)); 
	}
	
	public int getLayout() {
		return R.layout.cpu_voltage_list_item;
	}
	
	public void initializeView(final Context context, final View view, final int position) {
		// Frequencies are in kHz and shown in MHz, so 1200000 reads as 1200.
		((TextView) view.findViewById(R.id.title)).setText(getContext().getString(R.string.cpu_speed, Integer.valueOf((int) (iFrequency / 1000))));
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.voltage));
		// The listener is detached while max and progress are set, so these programmatic changes
		// do not overwrite the current value.
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(iVoltageSteps);
		seekbar.setProgress((iCurrentVoltage - iMinVoltage) / iStepsSize);
		seekbar.setOnSeekBarChangeListener(this);
		((TextView) view.findViewById(R.id.voltage_text)).setText(getContext().getString(R.string.cpu_voltage, Integer.valueOf(iCurrentVoltage)));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Progress is turned back into millivolts, so progress 4 with min 800 and step 25 gives
		// 900. The label is found in the same parent as the seek bar.
		iCurrentVoltage = iMinVoltage + (progress * iStepsSize);
		((TextView) ((View) seekbar.getParent()).findViewById(R.id.voltage_text)).
				setText(getContext().getString(R.string.cpu_voltage, Integer.valueOf(iCurrentVoltage)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// One callback per drag, sent at release.
		if (iListener != null) iListener.onCpuVoltageValueChanged(this);
	}
	
	private String getVoltageKey() {
		return String.format("cpu-voltage-%d", iFrequency);
	}
	
	public boolean isChanged() {
		return (iInitialVoltage != iCurrentVoltage);
	}
	
	/**
	 * A null map is replaced by a new one. The key carries the frequency.
	 */
	public HashMap<String, Object> storeData(HashMap<String, Object> data) {
		if (data == null) data = new HashMap<String, Object>();
		data.put(getVoltageKey(), iCurrentVoltage);
		return data;
	}
	
	/**
	 * The delta may be negative. The result is snapped and clamped like any stored voltage.
	 */
	public void increaseVoltage(final int delta, final boolean update_views) {
		// Because of snapping, a positive delta smaller than one step leaves the value unchanged,
		// while a small negative one drops a whole step: 900 + 10 stays 900, and 900 - 10 becomes
		// 875.
		iCurrentVoltage = getDefaultVoltage(iCurrentVoltage + delta);
		// Passing false lets a caller change several rows and redraw once.
		if (update_views) notifyDataSetChanged();
	}
	
	public boolean isInMinimum() {
		return (iCurrentVoltage == iMinVoltage);
	}
	
	public boolean isInMaximum() {
		// The top is the minimum plus all steps; snapping keeps the value on this grid, so the
		// equality test is exact.
		return (iCurrentVoltage == (iMinVoltage + (iStepsSize * iVoltageSteps)));
	}
}
