/*
 * Builds an edit dialog for one profile's trigger condition: a spinner of condition types, a seek
 * bar for a numeric level, a priority rating bar and a neutral button that opens an app picker.
 * init works on a duplicated profile map, offers only the condition types that no other stored
 * profile already uses, and seeds one remembered level per level-based type. Spinner, seek bar and
 * app picker callbacks update the fields and re-run isSelectedProfileTypeAvailable, which enables
 * the positive button only when the edited condition does not clash with another stored profile.
 * getStoreableProfileData writes the current choices back into that map and returns it.
 */
package com.briravex.cputweaks.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.briravex.cputweaks.R;
import com.briravex.cputweaks.UserDataPreferences;
import com.briravex.dialogs.ApplicationsSelectionDialog;
import com.briravex.utilities.EnhancedSpinnerAdapter;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rating bar callback is empty; the priority is read straight from the bar whenever data is
 * stored.
 */
public class ProfileBasicDataEditDialog extends AlertDialog implements RatingBar.OnRatingBarChangeListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Level ranges. The seek bar runs from 0 to max minus min and the minimum is added back, so 25
     * to 60 degrees becomes a bar of 0 to 35.
     */
    private static final int MIN_BATTERY_PERCENT = 0;
    private static final int MAX_BATTERY_PERCENT = 100;
    private static final int MIN_TEMPERATURE_CELSIUS_DEGREES = 25;
    private static final int MAX_TEMPERATURE_CELSIUS_DEGREES = 60;
    private static final int MIN_MINUTES = 1;
    private static final int MAX_MINUTES = 15;
    private static final int DEFAULT_PRIORITY = 5;
    private static final int MAX_PRIORITY = 10;
    
    /**
     * onItemSelected, onProgressChanged and getStoreableProfileData switch on the spinner's item
     * id as one of these values, so they must match the keys put into the adapter's SparseArray.
     */
    private static final int DEFAULT_PROFILE_TYPE = 1;
    private static final int BATTERY_LESS_PROFILE_TYPE = 2;
    private static final int TEMPERATURE_HIGHER_PROFILE_TYPE = 3;
    private static final int SCREEN_IS_ON_PROFILE_TYPE = 4;
    private static final int SCREEN_IS_OFF_PROFILE_TYPE = 5;
    private static final int CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE = 6;
    private static final int CONNECTED_TO_USB_PROFILE_TYPE = 7;
    private static final int VOICE_CALL_IN_PROGRESS_TYPE = 8;
    private static final int APP_IS_ACTIVE_TYPE = 9;
    private static final int AFTER_BOOT_PROFILE_TYPE = 10;
    
    /**
     * Slots of iLevels, one per level-based type, so switching types in the spinner keeps each
     * type's last value.
     */
    private static final int BATTERY_LEVEL_INDEX = 0;
    private static final int TEMPERATURE_DEGREES_INDEX = 1;
    private static final int TIME_AFTER_BOOT_INDEX = 2;
    private static final int MAX_LEVELS = 3;
    
    private HashMap<String, Object> iProfileData;
    private int[] iLevels;
    /**
     * Apps picked for the profile; they are kept in the profile map as one comma-joined string
     * under active-applications.
     */
    private List<String> iSelectedActiveApps;
    private Spinner iTypeSelector;
    private View iLevelLayout;
    private TextView iLevelTitle;
    private SeekBar iLevelBar;
    private TextView iLevelValue;
    private View iPriorityLayout;
    private RatingBar iPriorityBar;
    
    ProfileBasicDataEditDialog(Context context) { this(context, null); }
    ProfileBasicDataEditDialog(Context context, HashMap<String, Object> profile_data) {
        super(context);
        init(profile_data);
        LogUtilities.show(this, "Class created");
    }
    @Override protected void finalize() throws Throwable { super.finalize(); LogUtilities.show(this, "Class destroyed"); } 

    @SuppressLint("InflateParams")
	public void init(HashMap<String, Object> profile_data) {
    	// All later reads and writes go to the map returned here rather than to profile_data.
    	iProfileData = UserDataPreferences.ProfilePreferences.duplicate(profile_data);
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_basic_data, null);
    	
        EnhancedSpinnerAdapter adapter = new EnhancedSpinnerAdapter(getContext(), getAvailableProfileTypes());
        iTypeSelector = (Spinner) layout.findViewById(R.id.profile_type);
        iTypeSelector.setAdapter(adapter);
        // A negative index falls back to the first entry, as for an application profile on API 21
        // and up, where that type is not offered.
        iTypeSelector.setSelection(Math.max(0, adapter.getItemIndex(getEditeableProfileTypeByIdentifier(iProfileData))));
        // The selection is set before the listener is attached, so no selection callback runs
        // during setup.
        iTypeSelector.setOnItemSelectedListener(this);

    	iLevelLayout = layout.findViewById(R.id.level_layout);
    	
        iLevelTitle = (TextView) layout.findViewById(R.id.level_title);
        iLevelBar = (SeekBar) layout.findViewById(R.id.level);
        iLevelBar.setOnSeekBarChangeListener(this);
        iLevelValue = (TextView) layout.findViewById(R.id.level_value);
        
        iLevels = new int[MAX_LEVELS];
        // Only the slot matching the selected type takes the stored level; the rest start at their
        // maximum. A battery profile with subtype 30 gives levels 30, 60 and 15.
        iLevels[BATTERY_LEVEL_INDEX] = (iTypeSelector.getSelectedItemId() == BATTERY_LESS_PROFILE_TYPE ? getEditeableProfileLevel(iProfileData) : MAX_BATTERY_PERCENT);
        iLevels[TEMPERATURE_DEGREES_INDEX] = (iTypeSelector.getSelectedItemId() == TEMPERATURE_HIGHER_PROFILE_TYPE ? getEditeableProfileLevel(iProfileData) : MAX_TEMPERATURE_CELSIUS_DEGREES);
        iLevels[TIME_AFTER_BOOT_INDEX] = (iTypeSelector.getSelectedItemId() == AFTER_BOOT_PROFILE_TYPE ? getEditeableProfileLevel(iProfileData) : MAX_MINUTES);
        
        iSelectedActiveApps = new ArrayList<String>();
        // Inverse of the join in setProfileBasicData; with no key the list stays empty.
        if (iProfileData.containsKey("active-applications")) {
        	for (String active_app : ((String) iProfileData.get("active-applications")).split(",")) iSelectedActiveApps.add(active_app);
        }
        // No listener here: show attaches this dialog as the button view's click listener, so
        // opening the app picker does not dismiss the editor.
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.select_active_apps), (DialogInterface.OnClickListener) null);
        
        iPriorityLayout = layout.findViewById(R.id.priority_layout);
        iPriorityBar = (RatingBar) layout.findViewById(R.id.priority);
        // A profile without a priority starts at 5 of 10.
        iPriorityBar.setProgress(iProfileData.containsKey("priority") ? (Integer) profile_data.get("priority") : DEFAULT_PRIORITY);
        iPriorityBar.setMax(MAX_PRIORITY);
        setView(layout);
    }
    
    /**
     * getButton only returns the button once the dialog is shown, so the neutral listener can only
     * be attached after super.show().
     */
    @Override public void show() { super.show(); getButton(BUTTON_NEUTRAL).setOnClickListener(this); }
    
    /**
     * Collects the type constants held by every other stored profile. Battery, temperature and
     * application conditions are never added, so they stay offered however many profiles use them.
     */
    private List<Integer> getUsedProfileTypes() {
    	List<Integer> used_profile_types = new ArrayList<Integer>();
    	List<HashMap<String, Object>> profiles_data = UserDataPreferences.ProfilePreferences.get();
    	if (profiles_data != null) {
    		// iProfileData must carry an immutable-name, or this unboxing fails.
    		long profile_immutable_name = (Long) iProfileData.get("immutable-name");
    		for (HashMap<String, Object> profile_data : profiles_data) {
    			// The edited profile itself is skipped so that its own current type stays
    			// selectable.
    			if ((Long) profile_data.get("immutable-name") != profile_immutable_name) {
    				String type = (String) profile_data.get("type");
						if (type.equals("default")) used_profile_types.add(DEFAULT_PROFILE_TYPE);
						else if (type.equals("after-boot")) used_profile_types.add(AFTER_BOOT_PROFILE_TYPE);
						else if (type.equals("screen")) {
		    				if (((String) profile_data.get("subtype")).equals("on")) used_profile_types.add(SCREEN_IS_ON_PROFILE_TYPE);
		    				else if (((String) profile_data.get("subtype")).equals("off")) used_profile_types.add(SCREEN_IS_OFF_PROFILE_TYPE);
		    			} else if (type.equals("connected-to")) {
		    				if (((String) profile_data.get("subtype")).equals("wall-charger")) used_profile_types.add(CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE);
		    				else if (((String) profile_data.get("subtype")).equals("usb")) used_profile_types.add(CONNECTED_TO_USB_PROFILE_TYPE);
		    			} else if (type.equals("voice-call")) {
		    				if (((String) profile_data.get("subtype")).equals("in-progress")) used_profile_types.add(VOICE_CALL_IN_PROGRESS_TYPE);
		    			}
    			}
    		}
    	}
    	return used_profile_types;
    }
    
    /**
     * Maps each type constant that is not already in use to its label; the edited profile's own
     * type is always among them.
     */
    private SparseArray<String> getAvailableProfileTypes() {
		List<Integer> used_profile_types = getUsedProfileTypes();
		SparseArray<String> available_profile_types = new SparseArray<String>();
		if (! used_profile_types.contains(DEFAULT_PROFILE_TYPE)) available_profile_types.put(DEFAULT_PROFILE_TYPE, getContext().getString(R.string.default_profile_type));
		if (! used_profile_types.contains(AFTER_BOOT_PROFILE_TYPE)) available_profile_types.put(AFTER_BOOT_PROFILE_TYPE, getContext().getString(R.string.after_boot_type));
		if (! used_profile_types.contains(BATTERY_LESS_PROFILE_TYPE)) available_profile_types.put(BATTERY_LESS_PROFILE_TYPE, getContext().getString(R.string.battery_less_profile_type));
		if (! used_profile_types.contains(TEMPERATURE_HIGHER_PROFILE_TYPE)) available_profile_types.put(TEMPERATURE_HIGHER_PROFILE_TYPE, getContext().getString(R.string.temperature_higher_profile_type));
		if (! used_profile_types.contains(SCREEN_IS_ON_PROFILE_TYPE)) available_profile_types.put(SCREEN_IS_ON_PROFILE_TYPE, getContext().getString(R.string.screen_is_on_profile_type));
		if (! used_profile_types.contains(SCREEN_IS_OFF_PROFILE_TYPE)) available_profile_types.put(SCREEN_IS_OFF_PROFILE_TYPE, getContext().getString(R.string.screen_is_off_profile_type));
		if (! used_profile_types.contains(CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE)) available_profile_types.put(CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE, getContext().getString(R.string.connected_to_wall_charger_type));
		if (! used_profile_types.contains(CONNECTED_TO_USB_PROFILE_TYPE)) available_profile_types.put(CONNECTED_TO_USB_PROFILE_TYPE, getContext().getString(R.string.connected_to_usb_type));
		if (! used_profile_types.contains(VOICE_CALL_IN_PROGRESS_TYPE)) available_profile_types.put(VOICE_CALL_IN_PROGRESS_TYPE, getContext().getString(R.string.voice_call_in_progress_type));
		// The app-is-active type is offered only below API 21.
		if (Build.VERSION.SDK_INT < 21) if (! used_profile_types.contains(APP_IS_ACTIVE_TYPE)) available_profile_types.put(APP_IS_ACTIVE_TYPE, getContext().getString(R.string.active_app_instance));
		return available_profile_types;
    }
    
    /**
     * Turns the stored type and subtype strings into a type constant, e.g. connected-to with
     * subtype usb gives 7. A missing or unrecognised type yields the default type.
     */
    private int getEditeableProfileTypeByIdentifier(HashMap<String, Object> profile_data) {
    	int profile_type = DEFAULT_PROFILE_TYPE;
		if (profile_data.containsKey("type")) {
			String type = (String) profile_data.get("type");
			if (! type.equals("default")) {
				if (type.equals("after-boot")) profile_type = AFTER_BOOT_PROFILE_TYPE;
				else if (type.equals("battery-less-than")) profile_type = BATTERY_LESS_PROFILE_TYPE;
				else if (type.equals("temperature-higher-than")) profile_type = TEMPERATURE_HIGHER_PROFILE_TYPE;
				else if (type.equals("application")) profile_type = APP_IS_ACTIVE_TYPE;
				else {
		    		// Only the remaining types read a subtype here, as a String; level-based types
		    		// store an Integer subtype instead.
		    		String subtype = (String) profile_data.get("subtype");
					if (type.equals("screen")) {
		    			if (subtype.equals("on")) profile_type = SCREEN_IS_ON_PROFILE_TYPE;
		    			else if (subtype.equals("off")) profile_type = SCREEN_IS_OFF_PROFILE_TYPE;
		    		} else if (type.equals("connected-to")) {
		    			if (subtype.equals("wall-charger")) profile_type = CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE;
		    			else if (subtype.equals("usb")) profile_type = CONNECTED_TO_USB_PROFILE_TYPE;
		    		} else if (type.equals("voice-call")) {
		    			if (subtype.equals("in-progress")) profile_type = VOICE_CALL_IN_PROGRESS_TYPE;
		    		}
				}

			}
		}
		return profile_type;
    }
    
    /**
     * For the three level-based types the subtype holds the level as an Integer; any other type
     * returns 0.
     */
    private int getEditeableProfileLevel(HashMap<String, Object> profile_data) {
    	int level = 0;
		if (profile_data.containsKey("type")) {
			String type = (String) profile_data.get("type");
			if (type.equals("battery-less-than")) level = (Integer) profile_data.get("subtype");
			else if (type.equals("temperature-higher-than")) level = (Integer) profile_data.get("subtype");
			else if (type.equals("after-boot")) level = (Integer) profile_data.get("subtype");
		}
		return level;
    }
    
	@Override public void onRatingChanged(RatingBar rating_bar, float rating,boolean from_user) { }
    
    /**
     * Points the shared seek bar at one level type, clamping value to max.
     */
    private void setProgressBarData(int title_resource, int max, int value) {
    	iLevelTitle.setText(getContext().getString(title_resource));
    	// While max and progress change, the listener is off, so an intermediate clamp from setMax
    	// cannot write a stale value into iLevels.
    	iLevelBar.setOnSeekBarChangeListener(null);
    	iLevelBar.setMax(max);
    	iLevelBar.setProgress(Math.min(value, max));
    	iLevelBar.setOnSeekBarChangeListener(this);
    	// Called by hand to refresh the label and store the possibly clamped value for the newly
    	// selected type.
    	onProgressChanged(iLevelBar, iLevelBar.getProgress(), false);
    }

	@Override
	public void onItemSelected(AdapterView<?> spinner, View view,int position, long id) {
		boolean show_level_layout = false;
		boolean show_priority_layout = true;
		boolean show_set_apps_button = true;
		// Types without a case (screen on, wall charger, usb, application) keep the defaults: no
		// level, priority and app button shown. Default hides all three; screen off and voice call
		// keep only priority; after boot shows level and priority.
		switch ((int) id) {
			case DEFAULT_PROFILE_TYPE:
		 		show_level_layout = show_set_apps_button = show_priority_layout = false;
		 		break;
			case BATTERY_LESS_PROFILE_TYPE:
				setProgressBarData(R.string.battery_level, MAX_BATTERY_PERCENT - MIN_BATTERY_PERCENT, iLevels[BATTERY_LEVEL_INDEX] - MIN_BATTERY_PERCENT);
				show_level_layout = true;
		 		break;
			case TEMPERATURE_HIGHER_PROFILE_TYPE:
				setProgressBarData(R.string.device_temperature, MAX_TEMPERATURE_CELSIUS_DEGREES - MIN_TEMPERATURE_CELSIUS_DEGREES, iLevels[TEMPERATURE_DEGREES_INDEX] - MIN_TEMPERATURE_CELSIUS_DEGREES);
				show_level_layout = true;
		 		break;
			case SCREEN_IS_OFF_PROFILE_TYPE:
			case VOICE_CALL_IN_PROGRESS_TYPE:
		 		show_level_layout = show_set_apps_button = false;
		 		break;
			case AFTER_BOOT_PROFILE_TYPE:
		 		show_level_layout = true;
		 		show_set_apps_button = false;
		 		// A stored 15 minutes becomes progress 14 on a bar of 0 to 14.
		 		setProgressBarData(R.string.time_in_minutes_short, MAX_MINUTES - MIN_MINUTES, iLevels[TIME_AFTER_BOOT_INDEX] - MIN_MINUTES);
		 		break;
		}
		iLevelLayout.setVisibility(show_level_layout ? View.VISIBLE : View.GONE);
		iPriorityLayout.setVisibility(show_priority_layout ? View.VISIBLE : View.GONE);
		// getButton is used here, so this handler relies on the dialog already being shown.
		getButton(BUTTON_POSITIVE).setEnabled(isSelectedProfileTypeAvailable());
		getButton(BUTTON_NEUTRAL).setVisibility(show_set_apps_button ? View.VISIBLE : View.GONE);
	}
	
	@Override public void onNothingSelected(AdapterView<?> parent) { }
	
	@Override public void onProgressChanged(SeekBar seek_bar, int progress, boolean from_user) {
		switch ((int) iTypeSelector.getSelectedItemId()) {
			case BATTERY_LESS_PROFILE_TYPE:
				// The assignment inside the call stores the level: progress 15 on the temperature
				// bar stores and shows 25 + 15 = 40 degrees.
				iLevelValue.setText(getContext().getString(R.string.integer_percent, iLevels[BATTERY_LEVEL_INDEX] = MIN_BATTERY_PERCENT + progress));
				break;
			case TEMPERATURE_HIGHER_PROFILE_TYPE:
				iLevelValue.setText(getContext().getString(R.string.celsius_degrees, iLevels[TEMPERATURE_DEGREES_INDEX] = MIN_TEMPERATURE_CELSIUS_DEGREES + progress));
				break;
			case AFTER_BOOT_PROFILE_TYPE:
				iLevelValue.setText(getContext().getString(R.string.minutes, iLevels[TIME_AFTER_BOOT_INDEX] = MIN_MINUTES + progress));
				break;
		}
	}
	
	@Override  public void onStartTrackingTouch(SeekBar seek_bar) { }
	/**
	 * Availability is re-checked once the user lets go, since the compared profile data now
	 * carries the new level.
	 */
	@Override  public void onStopTrackingTouch(SeekBar seek_bar) { getButton(BUTTON_POSITIVE).setEnabled(isSelectedProfileTypeAvailable()); }

	@Override
	public void onClick(View view) {
		ApplicationsSelectionDialog apps_selection_dialog = new ApplicationsSelectionDialog(getContext(), getContext().getString(R.string.select_active_apps_title), iSelectedActiveApps);
		apps_selection_dialog.setOwnerActivity(getOwnerActivity());
		apps_selection_dialog.setButton(BUTTON_POSITIVE, getContext().getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Only the picker's accept button replaces the selection; cancel leaves
				// iSelectedActiveApps as it was.
				iSelectedActiveApps = ((ApplicationsSelectionDialog) dialog).getSelection();
				LogUtilities.show(this, "Number of selected apps: "+ iSelectedActiveApps.size());
			}
		});
		// On any dismissal, negative and neutral are re-enabled directly, while onItemSelected
		// recomputes whether positive is enabled and whether neutral is visible for the current
		// type.
		apps_selection_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) {
    		getButton(BUTTON_NEGATIVE).setEnabled(true);
    		getButton(BUTTON_NEUTRAL).setEnabled(true);
    		onItemSelected(iTypeSelector, iTypeSelector, iTypeSelector.getSelectedItemPosition(), iTypeSelector.getSelectedItemId());
		}});
		apps_selection_dialog.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		getButton(BUTTON_POSITIVE).setEnabled(false);
		getButton(BUTTON_NEGATIVE).setEnabled(false);
		getButton(BUTTON_NEUTRAL).setEnabled(false);
		apps_selection_dialog.show();
	}
	
	/**
	 * True when the edited condition may be saved.
	 */
	private boolean isSelectedProfileTypeAvailable() {
		// Side effect: this writes the current UI state into iProfileData each time it is checked.
		HashMap<String, Object> updated_profile_data = getStoreableProfileData();
    	// An application profile needs at least one selected app.
    	if (((String) updated_profile_data.get("type")).equals("application") && (iSelectedActiveApps == null || iSelectedActiveApps.isEmpty())) return false;
    	boolean available = true;
    	long immutable_name = (Long) updated_profile_data.get("immutable-name");
    	List<HashMap<String, Object>> profiles_data = UserDataPreferences.ProfilePreferences.get();
    	if (profiles_data != null) {
    		for (HashMap<String, Object> profile_data : profiles_data) {
    			// The edited profile is never compared with itself; the first other profile
    			// reported as the same condition makes it unavailable.
    			if ((Long) profile_data.get("immutable-name") != immutable_name) {
    				if (UserDataPreferences.ProfilePreferences.refersToSameCondition(profile_data, updated_profile_data)) {
    					available = false;
    					break;
    				}
    			}
    		}
    	}
    	return available;
	}
	
	/**
	 * A null subtype or priority removes that key, so switching to a type without them leaves no
	 * stale value.
	 */
	private static void setProfileBasicData(HashMap<String, Object> profile_data, String type, Object subtype, Object priority, List<String> selected_active_apps) {
	  	profile_data.put("type", type);
	  	if (subtype != null) profile_data.put("subtype", subtype);
	  	else profile_data.remove("subtype");
		if (priority != null) profile_data.put("priority", priority);
		else profile_data.remove("priority");
		// The app list is always cleared first and put back only when non-empty, so an empty
		// selection leaves no key, which init reads as no apps.
		profile_data.remove("active-applications");
    	if (selected_active_apps != null && ! selected_active_apps.isEmpty()) profile_data.put("active-applications", StringUtilities.join(selected_active_apps, ","));
	}
	
	/**
	 * Returns the same map object on each call, updated in place; an id matching no case leaves it
	 * unchanged.
	 */
	public HashMap<String, Object> getStoreableProfileData() {
		switch ((int) iTypeSelector.getSelectedItemId()) {
			case DEFAULT_PROFILE_TYPE:
	    		// The default type drops subtype, priority and app list.
	    		setProfileBasicData(iProfileData, "default", null, null, null);
				break;
			case BATTERY_LESS_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "battery-less-than", iLevels[BATTERY_LEVEL_INDEX], iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case TEMPERATURE_HIGHER_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "temperature-higher-than", iLevels[TEMPERATURE_DEGREES_INDEX], iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case SCREEN_IS_ON_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "screen", "on", iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case SCREEN_IS_OFF_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "screen", "off", iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case CONNECTED_TO_WALL_CHARGER_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "connected-to", "wall-charger", iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case CONNECTED_TO_USB_PROFILE_TYPE:
	    		setProfileBasicData(iProfileData, "connected-to", "usb", iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case VOICE_CALL_IN_PROGRESS_TYPE:
	    		setProfileBasicData(iProfileData, "voice-call", "in-progress", iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case APP_IS_ACTIVE_TYPE:
	    		setProfileBasicData(iProfileData, "application", null, iPriorityBar.getProgress(), iSelectedActiveApps);
				break;
			case AFTER_BOOT_PROFILE_TYPE:
	    		// After-boot profiles never keep an app list, even if one was chosen under another
	    		// type.
	    		setProfileBasicData(iProfileData, "after-boot", iLevels[TIME_AFTER_BOOT_INDEX], iPriorityBar.getProgress(), null);
				break;

		}
		return iProfileData;
	}
}
