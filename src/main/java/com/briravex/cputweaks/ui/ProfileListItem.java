/*
 * Shows one stored profile as a list row with a type icon, an active mark and a checkbox, keyed by
 * the profile's immutable name. The icon is looked up from the stored profile data each time the
 * row is bound, and whether the profile is active is asked from MainService. Row clicks,
 * context-menu requests and user checkbox changes are forwarded to the listener with the immutable
 * name, and a null listener turns them into no-ops.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.MainService;
import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.utilities.EnhancedArrayAdapter;

import java.util.HashMap;

public class ProfileListItem extends TwoLinesListItem implements View.OnClickListener, View.OnCreateContextMenuListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Returned by getIcon for an unrecognised type; the icon view is then hidden.
	 */
	private static final int NO_ICON = 0;
	
	public interface ProfileListItemClickListener {
		public void onProfileClick(Long immutable_name);
		public void onProfileCheckChange(Long immutable_name, boolean checked);
		public void onProfileContextMenu(Long immutable_name, ContextMenu menu);
	}
	
	private final Long iImmutableName;
	private String iDescription;
	/**
	 * Checkbox state shown by this row; only a user press can change it.
	 */
	private boolean iChecked;
	private final ProfileListItemClickListener iListener; 

	public ProfileListItem(EnhancedArrayAdapter adapter, ProfileListItemClickListener listener, Long immutable_name, String name, String description, boolean is_active, boolean is_checked) {
		super(adapter, name, "", true);
		iListener = listener;
		iImmutableName = immutable_name;
		iDescription = ((description == null ? "" : description));
		iChecked = is_checked;
	}

	@Override public int getLayout() { return R.layout.profile_list_item; }
	
	/**
	 * Maps the stored type, plus subtype for screen, connected-to and voice-call, to a theme
	 * attribute. A screen subtype other than on counts as off, and a connected-to subtype other
	 * than wall-charger counts as usb.
	 */
	private int getIcon() {
		int icon = NO_ICON;
		// Expects a stored profile for iImmutableName; the result is used without a null check.
		HashMap<String, Object> profile_data = UserDataPreferences.ProfilePreferences.get(iImmutableName.longValue());
		String type = (String) profile_data.get("type");
		if (type.equals("default")) icon = R.attr.default_profile_icon;
		else if (type.equals("battery-less-than")) icon = R.attr.battery_profile_icon;
		else if (type.equals("temperature-higher-than")) icon = R.attr.temperature_profile_icon;
    	else if (type.equals("application")) icon = R.attr.app_active_profile_icon;
    	else if (type.equals("after-boot")) icon = R.attr.after_boot_icon;
		else {
			String subtype = (String) profile_data.get("subtype");
			if (type.equals("screen")) icon = subtype.equals("on") ? R.attr.screen_on_profile_icon : R.attr.screen_off_profile_icon;
			else if (type.equals("connected-to")) icon = subtype.equals("wall-charger") ? R.attr.charging_profile_icon : R.attr.usb_profile_icon;
			else if (type.equals("voice-call")) if (subtype.equals("in-progress")) icon = R.attr.voice_call_started_profile_icon;
		}
		return icon;
	}
	
	@Override public void initializeView(Context context, View view, int position) {
		super.initializeView(context, view, position);
		boolean marked = MainService.isActive(getContext(), iImmutableName);
		int icon = getIcon();
		view.findViewById(R.id.mark).setVisibility(marked ? View.VISIBLE : View.INVISIBLE);
		TextView text = (TextView) view.findViewById(R.id.line2);
		// An active profile gets a note after a blank line, so the second line shows even when the
		// description is empty.
		String description = iDescription + (marked ? "\n\n" + getContext().getString(R.string.active_profile): "");
		text.setText(description);
		text.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		imageView.setVisibility(icon != NO_ICON ? View.VISIBLE : View.GONE);
		// The icon is a theme attribute and is resolved to a drawable for the current theme.
		if (icon != NO_ICON) imageView.setImageResource(ApplicationPreferences.ThemePreferences.getResourceFromTheme(context, icon));
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		// A recycled row still holds the listener of the item it showed before, so it is detached
		// first. This item's listener is attached after the state is set, so its own callback is
		// not run for the bind.
		checkbox.setOnCheckedChangeListener(null);
		if (checkbox.isChecked() != iChecked) checkbox.setChecked(iChecked);
		checkbox.setOnCheckedChangeListener(this);
		view.setOnClickListener(this);
		view.setOnCreateContextMenuListener(this);
	}
	
	@Override public void onClick(View view) { if (iListener != null) iListener.onProfileClick(iImmutableName); }
	@Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) { if (iListener != null) iListener.onProfileContextMenu(iImmutableName, menu); }
	
	/**
	 * Only a change made by a press counts as user input and is recorded and forwarded. Any other
	 * change, such as one set by code, is reverted to iChecked.
	 */
	@Override public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button.isPressed()) {
			if (iListener != null) iListener.onProfileCheckChange(iImmutableName, iChecked = checked);
		} else {
			button.setPressed(false);
			button.setChecked(iChecked);
		} 
	}
}
