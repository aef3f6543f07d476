/*
 * A list row with a seek bar that sets the charge current of one charger type, kept on a grid of
 * steps above the minimum. The constructor picks the starting value and snaps it to the grid. The
 * seek bar position is the number of steps above the minimum and is turned back into a current on
 * every move. The listener hears of a change only when the user lets go. storeData writes under
 * the same key the constructor reads.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.cputweaks.commands.ChargerVoltages;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

import java.util.HashMap;

/**
 * One row of the charger list: the charge current, in mA, of one charger type as the device
 * names it. The range and step come from ChargerVoltages.
 */
public class ChargerVoltageListItem extends EnhancedListItem implements SeekBar.OnSeekBarChangeListener {
	public static interface OnChargerVoltageValueChangedListener {
		public void onChargerVoltageValueChanged(ChargerVoltageListItem item);
	}
	
	private final OnChargerVoltageValueChangedListener iListener;
	private final String iKey;
	
	private final int iMinValue;
	private final int iStepsSize;
	private final int iSteps;
	private int iCurrentValue;
	private final int iInitialValue;
	
	/**
	 * The stored value is used when the profile holds charger values and one for this type;
	 * otherwise the device's current value is.
	 */
	public ChargerVoltageListItem(final EnhancedArrayAdapter adapter, final OnChargerVoltageValueChangedListener listener,
			                         final String key, final HashMap<String, Object> info, final int device_value) {
		super(adapter);
		iListener = listener;
		iKey = key;
		iMinValue = ChargerVoltages.getMin();
		iStepsSize = ChargerVoltages.getStepSize();
		iSteps = ChargerVoltages.getSteps();
		// getValueKey reads iKey, so iKey must be assigned before this line; the stored value must
		// be an Integer for the cast.
		iInitialValue = iCurrentValue = getDefaultValue((info.containsKey("charger-support") &&
				info.containsKey(getValueKey()))?((Integer) info.get(getValueKey())).intValue():device_value);
	}
	
	/**
	 * Snaps down to a whole step and caps at iSteps steps. For example, with min 250, step 25 and
	 * 40 steps, 512 gives 500 and 1500 gives 1250.
	 */
	private int getDefaultValue(int value) {
		return (value < iMinValue)?iMinValue:(iMinValue + (Math.min(iSteps, ((value - iMinValue) / iStepsSize)) * iStepsSize)); 
	}
	
	public int getLayout() {
		return R.layout.charger_voltage_list_item;
	}
	
	public void initializeView(final Context context, final View view, final int position) {
		((TextView) view.findViewById(R.id.title)).setText(iKey);
		SeekBar seekbar = ((SeekBar) view.findViewById(R.id.value));
		// The listener is detached while max and progress are set, so these programmatic changes
		// do not overwrite the current value.
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setMax(iSteps);
		// Progress is a step count: with min 250 and step 25, a current of 500 sets progress 10.
		seekbar.setProgress((iCurrentValue - iMinValue) / iStepsSize);
		seekbar.setOnSeekBarChangeListener(this);
		((TextView) view.findViewById(R.id.value_text)).setText(getContext().getString(R.string.charger_current, Integer.valueOf(iCurrentValue)));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// Fires for every move, including programmatic ones once the listener is attached. The
		// label is found through the seek bar's parent, so it must sit in the same parent as the
		// seek bar.
		iCurrentValue = iMinValue + (progress * iStepsSize);
		((TextView) ((View) seekbar.getParent()).findViewById(R.id.value_text)).
				setText(getContext().getString(R.string.charger_current, Integer.valueOf(iCurrentValue)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Reported only when the touch ends, so a drag gives one callback rather than one per
		// step.
		if (iListener != null) iListener.onChargerVoltageValueChanged(this);
	}
	
	private String getValueKey() {
		return String.format("charger-%s", iKey);
	}
	
	public boolean isChanged() {
		// Compared with the snapped starting value, so a stored value that was off the grid does
		// not count as a change by itself.
		return (iInitialValue != iCurrentValue);
	}
	
	/**
	 * A null map is replaced by a new one. The key carries the charger type.
	 */
	public HashMap<String, Object> storeData(HashMap<String, Object> data) {
		if (data == null) data = new HashMap<String, Object>();
		data.put(getValueKey(), iCurrentValue);
		return data;
	}
}
