/*
 * A list row with a switch that turns a block of advanced parameters on or off. initializeView
 * binds the switch without reporting the bind. A user toggle updates the current state, tells the
 * listener and redraws the list, so the block's parameter rows, which read getValue, become
 * enabled or disabled. revertToSaved returns to the state given at construction.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

/**
 * Title row of a block of advanced parameters (governor or Mali). Its switch says whether the
 * block's parameters are applied; getKey names the profile flag that stores the opposite.
 */
public class AdvancedConfigurableParametersTitle extends EnhancedListItem implements CompoundButton.OnCheckedChangeListener {
	public static interface OnAdvancedConfigurableParametersAvailabilityChanged {
		public void onAdvancedConfigurableParametersAvailabilityChanged(AdvancedConfigurableParametersTitle parameter);
	}
	
	private final String iTitle;
	private final String iKey;
	/**
	 * Only the switch's visibility depends on this; when the switch is hidden, the state is still
	 * kept and returned by getValue.
	 */
	private final boolean iSwitchable;
	private final boolean iInitialValue;
	private boolean iCurrentValue;
	private final OnAdvancedConfigurableParametersAvailabilityChanged iListener;
	
	/**
	 * A block with nothing to configure is built not switchable, and its switch is hidden.
	 */
	public AdvancedConfigurableParametersTitle(EnhancedArrayAdapter adapter, String title, String key, boolean switchable, boolean value,
			OnAdvancedConfigurableParametersAvailabilityChanged listener) {
		super(adapter);
		iTitle = title;
		iKey = key;
		iSwitchable = switchable;
		// getValue starts at the passed value, so callers pass true when the block is applied.
		iInitialValue = iCurrentValue = value;
		iListener = listener;
	}
	
	public int getLayout() {
		return R.layout.advanced_configurable_parameters_title;
	}
	
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.title)).setText(iTitle);
		CompoundButton button = (CompoundButton) view.findViewById(R.id.value);
		// The listener is detached while the state is set, so the bind is not reported as a
		// change.
		button.setOnCheckedChangeListener(null);
		button.setChecked(iCurrentValue);
		button.setVisibility(iSwitchable ? View.VISIBLE : View.GONE);
		button.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		iCurrentValue = checked;
		if (iListener != null) iListener.onAdvancedConfigurableParametersAvailabilityChanged(this);
		// The block's parameter rows are redrawn, since they are editable only while it is on.
		notifyDataSetChanged();
	}
	
	public String getKey() {
		return iKey;
	}
	
	/**
	 * True when the block's parameters are applied.
	 */
	public boolean getValue() {
		return iCurrentValue;
	}
	
	/**
	 * Also redraws the rows so the switch and the block's fields show the restored state. The
	 * listener is not told, since the bind detaches it.
	 */
	public void revertToSaved() {
		iCurrentValue = iInitialValue;
		notifyDataSetChanged();
	}
}
