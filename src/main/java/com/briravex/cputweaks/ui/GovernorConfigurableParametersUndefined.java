/*
 * A fixed list row that only shows one message from resources. It holds no state and handles no
 * input, so binding it just sets the text.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;

/**
 * Placeholder row of the governor block, telling that the selected governor has no parameters
 * to configure.
 */
public class GovernorConfigurableParametersUndefined extends EnhancedListItem {
	public GovernorConfigurableParametersUndefined(EnhancedArrayAdapter adapter) {
		super(adapter);
	}
	
	public int getLayout() {
		return R.layout.no_configurable_governor;
	}
	
	public void initializeView(Context context, View view, int position) {
		((TextView) view.findViewById(R.id.description)).setText(R.string.no_configurable_governor_parameters);
	}
}
