/*
 * A list row that shows one text parameter and reports each edit and each info-button tap to its
 * listener. initializeView binds the row and reads the block's switch to enable the field.
 * afterTextChanged updates the current value, which isChanged compares with the value given at
 * construction and revertToSaved restores. The EditText's tag holds whichever item last bound it,
 * which lets the next bind detach that item's watcher.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

/**
 * One advanced parameter (a governor tunable or a Mali value) edited as text. It belongs to the
 * block whose title row is given, and is editable only while that block is switched on.
 */
public class AdvancedConfigurableParameter extends EnhancedListItem implements TextWatcher, View.OnClickListener {
	public static interface OnAdvancedConfigurableParameterChanged {
		public void onAdvancedConfigurableParameterChanged(AdvancedConfigurableParameter parameter);
		public void onAdvancedConfigurableParameterInfoNeeded(AdvancedConfigurableParameter parameter);
	}
	
	/**
	 * Read on every bind; the title row asks for a redraw when its switch changes, which
	 * re-enables or disables this field.
	 */
	private final AdvancedConfigurableParametersTitle iBlock;
	private final OnAdvancedConfigurableParameterChanged iListener;
	private final String iKey;
	private final String iTitle;
	private final String iInitialValue;
	private String iCurrentValue;
	/**
	 * Only parameters with a known description offer the info button.
	 */
	private final boolean iHasInfo;
	
	public AdvancedConfigurableParameter(EnhancedArrayAdapter adapter, AdvancedConfigurableParametersTitle block,
			OnAdvancedConfigurableParameterChanged listener, String key, String title, String value, boolean has_info) {
		super(adapter);
		iBlock = block;
		iListener = listener;
		iKey = key;
		iTitle = title;
		iInitialValue = iCurrentValue = value;
		iHasInfo = has_info;
	}
	
	public int getLayout() {
		return R.layout.advanced_configurable_parameter_list_item;
	}
	
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.title)).setText(iTitle);
		EditText text = (EditText) view.findViewById(R.id.value);
		// A recycled row still carries the watcher of the item it showed before. It is removed
		// before the text is set, so the bind is not reported as an edit of either item.
		TextWatcher watcher = (TextWatcher) text.getTag();
		if (watcher != null) text.removeTextChangedListener(watcher);
		text.setText(iCurrentValue);
		text.setEnabled(iBlock.getValue());
		text.addTextChangedListener(this);
		text.setTag(this);
		View info = view.findViewById(R.id.info);
		info.setVisibility(iHasInfo ? View.VISIBLE : View.GONE);
		info.setOnClickListener(this);
	}
	
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Called for every change, so the listener hears each keystroke, not only finished input.
		iCurrentValue = text.toString();
		if (iListener != null) iListener.onAdvancedConfigurableParameterChanged(this);
	}
	
	@Override
	public void onClick(View view) {
		// The listener decides what to show; this item only passes itself.
		if (iListener != null) iListener.onAdvancedConfigurableParameterInfoNeeded(this);
	}
	
	public String getKey() {
		return iKey;
	}
	
	public String getValue() {
		return iCurrentValue;
	}
	
	public AdvancedConfigurableParametersTitle getBlock() {
		return iBlock;
	}
	
	public boolean isChanged() {
		// The initial value must not be null, since equals is called on it; a current value of
		// null counts as changed.
		return (! iInitialValue.equals(iCurrentValue));
	}
	
	public void revertToSaved() {
		iCurrentValue = iInitialValue;
		// The redraw is needed because the field keeps showing its old text until initializeView
		// sets it again.
		notifyDataSetChanged();
	}
}
