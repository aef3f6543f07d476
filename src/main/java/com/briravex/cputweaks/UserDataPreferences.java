/*
 * Keeps every stored setting in one in-memory map that mirrors a SharedPreferences file, and
 * exposes it as profile lists, grouped device and kernel values, and observer notices. initialize
 * must run before anything else: it sets the map and application context, loads the file, and
 * drops profiles lacking the fully-edited key. Nested maps and lists of maps are flattened into
 * plain prefixed keys by StorageTypes. The profile and group setters and removers rewrite the
 * whole file from the map and then notify observers whose flags match. Backup copies the XML file;
 * restore copies it back and re-parses it into the preferences and the map.
 */
package com.briravex.cputweaks;

import android.content.Context;
import android.content.SharedPreferences;

import com.briravex.utilities.BackupOperations;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UserDataPreferences {
	/**
	 * Keys starting with this prefix live only in the map: Storage.store skips them, and the next
	 * load clears them, because load rebuilds the map from the file alone.
	 */
	public static final String CALCULATED_VALUES_PREFIX = "#";
	
	/**
	 * Shared by every nested class; it is null until initialize runs, so all reads and writes need
	 * initialize first.
	 */
	private static HashMap<String,Object> iMap = null;
	/**
	 * Holds the application context rather than the one passed in, so no short-lived component is
	 * kept alive; isInitialized reports whether it is set.
	 */
	private static Context iContext = null;
	
    /**
     * Each call replaces the map with a fresh one and reloads it from the file, so any
     * in-memory-only keys are lost.
     */
    public static void initialize(Context context) {
    	iMap = new HashMap<String,Object>();
    	iContext = context.getApplicationContext();
    	Storage.load(iContext);
    	List<HashMap<String,Object>> profiles_data = ProfilePreferences.get();
    	if (profiles_data != null) {
    		boolean updated = false;
    		// Walks backward so remove(i) only shifts entries that were already checked.
    		for (int i=profiles_data.size()-1;i>=0;i--) {
        		// Only the key's presence is tested; for three profiles where the middle one lacks
        		// it, the list shrinks to two and is saved back.
        		if (!profiles_data.get(i).containsKey(ProfilePreferences.IS_FULLY_EDITED_KEY)) {
        			profiles_data.remove(i);
        			updated = true;
        		}
        	}
    		// Saves only when something was dropped, which avoids a needless rewrite and a second
    		// observer notice after the one load already sent.
    		if (updated) ProfilePreferences.set(profiles_data);
    	}
    }
    
    public static boolean isInitialized() {
    	return iContext != null;
    }
    
    public static String getSettingsPathname(Context context){
    	return Storage.getSettingsPathname(context);
    }
        
    /**
     * Always returns true; the store rewrites the file from the whole map, not just the changed
     * keys.
     */
    private static boolean commit(int type_flags) {
		Storage.store(iContext,type_flags);
    	return true;
    }
    
    /**
     * For example, "freq" becomes "#freq", which store never writes to the file.
     */
    public static String getTemporaryKey(String key) {
    	return CALCULATED_VALUES_PREFIX + key;
    }
    
    /**
     * Source and target are both named after the preferences file, "profile_settings.xml"; the
     * result is whatever BackupOperations.createBackup reports.
     */
    public static boolean backup(String backup_folder){
    	return BackupOperations.createBackup(iContext,String.format("shared_prefs/%s.xml",Storage.FILENAME),String.format("%s/%s.xml",backup_folder,Storage.FILENAME));
    }

    /**
     * The file is re-parsed only after a successful copy; a failed copy returns false and leaves
     * preferences and map untouched.
     */
    public static boolean restore(String backup_folder){
    	if (BackupOperations.restoreBackup(iContext,String.format("shared_prefs/%s.xml",Storage.FILENAME),String.format("%s/%s.xml",backup_folder,Storage.FILENAME)))
    		return Storage.rebuild(iContext);
    	return false;
    }

    /**
     * Receives the flags of the change, or ANY_CHANGED after a load.
     */
    public static interface UserDataChangedObserver {
    	public void onUserDataChanged(int type_flags);
    }

    /**
     * Unchecked typed access to the map: getInteger unboxes, so a missing key throws
     * NullPointerException and a value of another type throws ClassCastException; getString throws
     * the latter for non-String values.
     */
    private static class Primitives {
    	public static Object get(String key) { return iMap.get(key); }    	
    	public static String getString(String key) { return (String)get(key); }    	
    	public static int getInteger(String key) { return ((Integer)get(key)).intValue(); }    	
    	public static void put(String key,Object value) { iMap.put(key, value); }    	
    	public static void putString(String key,String value) { put(key,value); }    	
    	public static void putBoolean(String key, boolean value) { put(key,value); }    	
    	public static void putInteger(String key, int value) { put(key,value); }    	
    	public static Object remove(String key) { return iMap.remove(key); }    	
    	public static boolean exists(String key) { return iMap.containsKey(key); }
    }
        
    /**
     * Flags are bits so a listener can follow one kind of change or both; ANY_CHANGED is 0x03.
     */
    public static class Observers {
    	public static final int PROFILES_CHANGED = 0x01;
    	public static final int OTHERS_CHANGED = 0x02;
    	public static final int ANY_CHANGED = PROFILES_CHANGED | OTHERS_CHANGED;

    	private static class UserDataChangedObserverData {
    		private final UserDataChangedObserver observer;
    		private final int typeFlags;
    		
    		UserDataChangedObserverData(UserDataChangedObserver listener,int type_flags) {
    			observer = listener;
    			typeFlags = type_flags;
    		}
    	}
    	
    	/**
    	 * Static, so a listener stays registered until removeObserver is called for it.
    	 */
    	private static List<UserDataChangedObserverData> iObservers = new ArrayList<UserDataChangedObserverData>();
    	
    	/**
    	 * Null is ignored, and a listener already registered (by identity) is not added again, so
    	 * its first flags stay in force.
    	 */
    	public static void addObserver(UserDataChangedObserver listener,int type_flags) {
    		if (listener != null) {
        		for(int i=iObservers.size()-1;i>=0;i--) {
        			if (iObservers.get(i).observer == listener) return;
        		}
        		iObservers.add(new UserDataChangedObserverData(listener,type_flags));
        	}
    	}
    	
    	/**
    	 * Stopping at the first match is enough because addObserver keeps each instance at most
    	 * once.
    	 */
    	public static void removeObserver(UserDataChangedObserver listener) {
    		for(int i=iObservers.size()-1;i>=0;i--) {
    			if (iObservers.get(i).observer == listener) {
    				iObservers.remove(i);
    				break;
    			}
    		}
    	}
    	
    	/**
    	 * A listener is called when its flags share a bit with the change: one registered with
    	 * PROFILES_CHANGED (0x01) hears ANY_CHANGED (0x03) because 0x01 & 0x03 is 1, but not
    	 * OTHERS_CHANGED (0x01 & 0x02 is 0).
    	 */
    	private static void onChange(int type_flags) {
    		int notified_count = 0;
			LogUtilities.show(Observers.class,"UserDataPreferences changed detected: " + type_flags);
    		// Walking from the end lets a listener remove itself during its callback, since
    		// removal only shifts entries already visited.
    		for(int i=iObservers.size()-1;i>=0;i--) {
    			UserDataChangedObserverData observer_data = iObservers.get(i);
    			if (((observer_data.typeFlags & type_flags) != 0)) {
    				observer_data.observer.onUserDataChanged(type_flags);
    				notified_count++;
    			}
    		}
			LogUtilities.show(Observers.class,"Number of notified observers: " + notified_count);
    	}
    }
    
    /**
     * Moves data between the map and the preferences file named "profile_settings", and carries a
     * format version number.
     */
    private static class Storage {
    	private static final String FILENAME = "profile_settings";
    	
    	/**
    	 * Stored as a float under "version"; every store writes this value.
    	 */
    	private static final float VERSION_VALUE = 1;
    	private static final String VERSION_KEY = "version";
    	
    	private static void upgrade(float from_version) {
    	}
    	
    	/**
    	 * Path of that preferences XML under the data directory that BackupOperations returns;
    	 * rebuild reads it from here.
    	 */
    	public static String getSettingsPathname(Context context) {
    		return String.format("%s/shared_prefs/%s.xml",BackupOperations.getApplicationDataDirectory(context),Storage.FILENAME);
    	}
    	
		/**
		 * Replaces the preferences with the typed entries of the XML file, then reloads the map;
		 * returns false when the file cannot be opened or any entry fails to parse.
		 */
		public static boolean rebuild(Context context) {
			try {
				File settings_file = new File(getSettingsPathname(context));
				InputStream inputStream = new FileInputStream(settings_file);
				SharedPreferences.Editor preferences_editor = context.getSharedPreferences(Storage.FILENAME,Context.MODE_PRIVATE).edit();
				try {
					// Cleared first so keys missing from the restored file do not survive; nothing
					// takes effect until the commit below.
					preferences_editor.clear();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// The restored file may come from outside the app, so no DTDs or entities are resolved
					try {
						// Parsers that do not know this feature throw, and the fallback stops them
						// from expanding entity references.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}catch (Exception e) {
						factory.setExpandEntityReferences(false);
					}
					Document document = factory.newDocumentBuilder().parse(inputStream);
					Element root = document.getDocumentElement();
					for (Node node=root.getFirstChild();node!=null;node=node.getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE){
							Element element = (Element)node;
							String type = element.getNodeName();
							if (type.equals("string")) {
								// Strings carry their value as text content, the other types as a
								// "value" attribute; other element names are skipped. A bad number
								// such as value="x" throws NumberFormatException, so commit is
								// skipped and the old preferences stay.
								preferences_editor.putString(element.getAttribute("name"),element.getTextContent());
							}else if (type.equals("int")) {
								preferences_editor.putInt(element.getAttribute("name"),Integer.parseInt(element.getAttribute("value")));
							}else if (type.equals("boolean")) {
								preferences_editor.putBoolean(element.getAttribute("name"),Boolean.parseBoolean(element.getAttribute("value")));
							}else if (type.equals("long")) {
								preferences_editor.putLong(element.getAttribute("name"), Long.parseLong(element.getAttribute("value")));
							}else if (type.equals("float")) {
								preferences_editor.putFloat(element.getAttribute("name"), Float.parseFloat(element.getAttribute("value")));
							}
						}
					}
					// Committed before load so the map is rebuilt from the restored values, and
					// observers get ANY_CHANGED.
					preferences_editor.commit();
					// Uses the stored application context rather than the parameter.
					Storage.load(UserDataPreferences.iContext);
					return true;
				}catch (Exception e) { LogUtilities.show(UserDataPreferences.class, e); }
				finally { inputStream.close(); }
			}catch (Exception e) { LogUtilities.show(UserDataPreferences.class, e); }
			// Reached on a missing file, a parse error or a bad value; each is only logged.
			return false;
		}
		
    	/**
    	 * Clears the map and copies in every preference as its boxed value, so keys added only in
    	 * memory are gone afterwards.
    	 */
    	public static void load(Context context) {
    		UserDataPreferences.iMap.clear();
    		SharedPreferences preferences = context.getSharedPreferences(FILENAME,Context.MODE_PRIVATE);
        	Map<String,?> keys = preferences.getAll();
        	for(Map.Entry<String,?> map_value : keys.entrySet()) {
        		UserDataPreferences.iMap.put(map_value.getKey(), map_value.getValue());
        	}
        	// A file with no version key counts as version 0, so upgrade runs on it.
        	float version = 0;
        	// The cast needs a Float; store always writes the version with putFloat.
        	if (UserDataPreferences.iMap.containsKey(VERSION_KEY)) version = (Float)UserDataPreferences.iMap.get(VERSION_KEY);
        	if (version < VERSION_VALUE) Storage.upgrade(version);
    		Observers.onChange(Observers.ANY_CHANGED);
    	}
    	
    	/**
    	 * Rewrites the whole file: the editor is cleared, then every map entry not starting with
    	 * "#" is written by its exact class.
    	 */
    	public static void store(Context context,int type_flags) {
    		SharedPreferences.Editor preferences = context.getSharedPreferences(FILENAME,Context.MODE_PRIVATE).edit();
    		preferences.clear();
        	for(String key : UserDataPreferences.iMap.keySet()) {
        		if (!key.startsWith(CALCULATED_VALUES_PREFIX)) {
            		Object value = UserDataPreferences.iMap.get(key);
                    if (value != null) {
                    	// Only String, Integer, Boolean, Long and Float values are written; null
                    	// values and any other class, such as a nested map, are left out of the
                    	// file.
                    	String value_class = value.getClass().getName();
                    	if (String.class.getName().equals(value_class)) {
                    		preferences.putString(key, (String)UserDataPreferences.iMap.get(key));
                    	}else if (Integer.class.getName().equals(value_class)) {
                    		preferences.putInt(key, (Integer)UserDataPreferences.iMap.get(key));
                    	}else if (Boolean.class.getName().equals(value_class)) {
                    		preferences.putBoolean(key, (Boolean)UserDataPreferences.iMap.get(key));
                    	}else if (Long.class.getName().equals(value_class)) {
                    		preferences.putLong(key, (Long)UserDataPreferences.iMap.get(key));
                    	}else if (Float.class.getName().equals(value_class)) {
                    		preferences.putFloat(key, (Float)UserDataPreferences.iMap.get(key));
                    	}
            		}
        		}
        	}
        	// Written after the loop, so the file always holds the current version even if the map
        	// held another value under that key.
        	preferences.putFloat(VERSION_KEY, VERSION_VALUE);
        	// commit writes synchronously, so observers notified next read the saved state.
        	preferences.commit();
        	Observers.onChange(type_flags);
    	}
    }

    /**
     * Flattens maps and lists of maps into plain map keys, because the file holds only single
     * values.
     */
    private static class StorageTypes {
    	/**
    	 * A map called "p" with keys "a" and "b" is stored as "p-a", "p-b" and a key list "p-keys"
    	 * set to "a,b". Keys must not contain a comma, since the list is split on it.
    	 */
    	private static class Hash {
    		private static final String KEYS_KEY = "keys";    		
    		private static final String KEYS_SEPARATOR = ",";    		
    		private static final String KEYS_FORMAT = "%s-%s";    		
    		
    		/**
    		 * Returns an empty map, never null, when the key list is absent; keys come back in the
    		 * stored list order.
    		 */
    		public static HashMap<String,Object> get(String name) {
    			HashMap<String,Object> values = new HashMap<String,Object>();
    			String keys = Primitives.getString(String.format(KEYS_FORMAT, name,KEYS_KEY));
    			if (keys != null) {
    				for (String key : keys.split(KEYS_SEPARATOR)) values.put(key, Primitives.get(String.format(KEYS_FORMAT, name,key)));
    				return values;
    			}
    			return values;
    		}
    		
    		/**
    		 * Deletes each listed entry and then the list, so the group is left with no keys at
    		 * all.
    		 */
    		public static void remove(String name) {
    			String keys = Primitives.getString(String.format(KEYS_FORMAT, name,KEYS_KEY));
    			if (keys != null) {
    				for (String key : keys.split(KEYS_SEPARATOR)) {
    					Primitives.remove(String.format(KEYS_FORMAT, name,key));
    				}				
    			}
    			Primitives.remove(String.format(KEYS_FORMAT, name,KEYS_KEY));
    		}
    		
    		/**
    		 * Clears the old entries first, so keys missing from the new map do not linger under
    		 * this name.
    		 */
    		public static void set(String name,HashMap<String,Object> values) {
    			remove(name);
    			for (String key : values.keySet()) Primitives.put(String.format(KEYS_FORMAT, name,key), values.get(key));
    			Primitives.putString(String.format(KEYS_FORMAT, name,KEYS_KEY), StringUtilities.join(values.keySet(),KEYS_SEPARATOR));
    		}
    	}
    	
    	/**
    	 * A list called "profile" keeps its size in "profiles-count" and element i as a Hash named
    	 * "profile-i", so key "type" of element 2 is stored as "profile-2-type".
    	 */
    	private static class ArrayOfHash {
    		private static final String VALUES_COUNT_FORMAT = "%ss-count";    		
    		private static final String KEYS_FORMAT = "%s-%s";    		
    		    		
    		public static List<HashMap<String,Object>> get(String name) {
    			List<HashMap<String,Object>> values = new ArrayList<HashMap<String,Object>>();
    			if (Primitives.exists(String.format(VALUES_COUNT_FORMAT,name))) {
    				int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT,name));
    				// Reads elements 0 to count-1; with no count key the result is an empty list,
    				// never null.
    				for (int i=0;i<count;i++) values.add(Hash.get(String.format(KEYS_FORMAT, name,Integer.toString(i))));
    				return values;
    			}
    			return values;
    		}
    		
    		public static void remove(String name) {
    			if (Primitives.exists(String.format(VALUES_COUNT_FORMAT,name))) {
    				int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT,name));
    				for (int i=0;i<count;i++) Hash.remove(String.format(KEYS_FORMAT,name,Integer.toString(i)));			
    				Primitives.remove(String.format(VALUES_COUNT_FORMAT,name));
    			}
    		}
    		
    		public static void set(String name,List<HashMap<String,Object>> values) {
    			// Old entries go first, so writing two profiles over three also deletes every
    			// "profile-2-*" key.
    			remove(name);
    			for (int i=0;i<values.size();i++) Hash.set(String.format(KEYS_FORMAT, name,Integer.toString(i)),values.get(i));
    			Primitives.putInteger(String.format(VALUES_COUNT_FORMAT,name),values.size());
    		}
    		
    		/**
    		 * Does nothing when no count exists or the position is outside 0 to count-1; the count
    		 * never changes here.
    		 */
    		public static void replace(String name,int position,HashMap<String,Object> values) {
    			if (Primitives.exists(String.format(VALUES_COUNT_FORMAT,name))) {
    				int count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT,name));
        			if ((position >= 0) && (position < count)) {
        				Hash.set(String.format(KEYS_FORMAT,name,Integer.toString(position)),values);				
        			}
        		}
    		}
    		    		
    		/**
    		 * Appends at index count, then raises it: with nothing stored the map lands at
    		 * "profile-0" and the count becomes 1.
    		 */
    		public static void add(String name,HashMap<String,Object> values) {
    			int count = 0;
    			if (Primitives.exists(String.format(VALUES_COUNT_FORMAT,name))) count = Primitives.getInteger(String.format(VALUES_COUNT_FORMAT,name));
    			Hash.set(String.format(KEYS_FORMAT, name,Integer.toString(count)),values);
    			Primitives.putInteger(String.format(VALUES_COUNT_FORMAT,name),count + 1);
    		}
    	}
    }
    
    /**
     * Three groups of values, each stored as a Hash plus an "-exists" flag key that tells whether
     * the group is set.
     */
    public static class OtherPreferences {
    	private static final String DEVICE_STATE_PREFIX = "device-state";
    	private static final String DEVICE_STATE_EXISTS_KEY = "device-state-exists";
    	
    	private static final String PRESERVED_DEVICE_STATE_PREFIX = "preserved-device-state";
    	private static final String PRESERVED_DEVICE_STATE_EXISTS_KEY = "preserved-device-state-exists";
    	    	    	
    	private static final String GENERAL_KERNEL_PREFERENCES_PREFIX = "general-kernel-preferences";
    	private static final String GENERAL_KERNEL_PREFERENCES_EXISTS_KEY = "general-kernel-preferences-exists";
    	    	    	
    	/**
    	 * Only the flag key's presence is checked, not its value: after a set with null the key
    	 * holds false, so this returns an empty map. Only the remove methods make it return null.
    	 */
    	private static HashMap<String,Object> getValues(String group_prefix, String group_exists_key) {
    		return Primitives.exists(group_exists_key)?StorageTypes.Hash.get(group_prefix):null;
    	}

    	/**
    	 * Old entries are removed before writing, and the flag is first set to false and then to
    	 * true only when values are given.
    	 */
    	private static void setValues(String group_prefix, String group_exists_key, HashMap<String,Object> values) {
    		StorageTypes.Hash.remove(group_prefix);
    		Primitives.putBoolean(group_exists_key,false);
    		if (values != null) {
    			StorageTypes.Hash.set(group_prefix,values);
    			Primitives.putBoolean(group_exists_key,true);
    		}
    		commit(Observers.OTHERS_CHANGED);
    	}
    	
    	public static HashMap<String,Object> getDeviceState() {
    		return getValues(DEVICE_STATE_PREFIX,DEVICE_STATE_EXISTS_KEY);
    	}

    	public static void setDeviceState(HashMap<String,Object> device_state) {
    		setValues(DEVICE_STATE_PREFIX,DEVICE_STATE_EXISTS_KEY,device_state);    		
    	}

    	public static boolean deviceStateExists() {
    		return Primitives.exists(DEVICE_STATE_EXISTS_KEY);
    	}

    	/**
    	 * Deletes the flag key as well as the values, so getDeviceState returns null and
    	 * deviceStateExists returns false afterwards.
    	 */
    	public static void removeDeviceState() {
    		Primitives.remove(DEVICE_STATE_EXISTS_KEY);
    		StorageTypes.Hash.remove(DEVICE_STATE_PREFIX);
    		commit(Observers.OTHERS_CHANGED);
    	}
    	
    	public static HashMap<String,Object> getPreservedDeviceState() {
    		return getValues(PRESERVED_DEVICE_STATE_PREFIX,PRESERVED_DEVICE_STATE_EXISTS_KEY);
    	}

    	public static void setPreservedDeviceState(HashMap<String,Object> device_state) {
    		setValues(PRESERVED_DEVICE_STATE_PREFIX,PRESERVED_DEVICE_STATE_EXISTS_KEY,device_state);    		
    	}

    	public static boolean preservedDeviceStateExists() {
    		return Primitives.exists(PRESERVED_DEVICE_STATE_EXISTS_KEY);
    	}

    	public static void removePreservedDeviceState() {
    		Primitives.remove(PRESERVED_DEVICE_STATE_EXISTS_KEY);
    		StorageTypes.Hash.remove(PRESERVED_DEVICE_STATE_PREFIX);
    		commit(Observers.OTHERS_CHANGED);
    	}
    	
    	public static HashMap<String,Object> getGeneralKernelPreferences() {
    		return getValues(GENERAL_KERNEL_PREFERENCES_PREFIX,GENERAL_KERNEL_PREFERENCES_EXISTS_KEY);
    	}

    	public static void setGeneralKernelPreferences(HashMap<String,Object> general_kernel_preferences) {
    		setValues(GENERAL_KERNEL_PREFERENCES_PREFIX,GENERAL_KERNEL_PREFERENCES_EXISTS_KEY,general_kernel_preferences);    		
    	}
    }
    
    /**
     * Profiles are maps keyed by the constants below; the list is stored under the prefix
     * "profile" with the ArrayOfHash layout.
     */
    public static class ProfilePreferences {
    	public static final String ACTIVE_APPLICATIONS_SEPARATOR = ",";

    	public static final String TYPE_KEY = "type";
    	public static final String SUBTYPE_KEY = "subtype";    	    	
    	public static final String ACTIVE_APPLICATIONS_KEY = "active-applications";    	    	
    	public static final String SECOND_CORE_KEY = "second-core";
    	public static final String MULTI_CORE_KEY = "multi-core";
    	public static final String ACTIVE_CORES_KEY = "active-cores";
    	public static final String IMMUTABLE_NAME_KEY = "immutable-name";
    	public static final String PRIORITY_KEY = "priority";
    	public static final String IS_ENABLED_KEY = "enabled";
    	/**
    	 * The stored key is "activeable"; initialize keeps only profiles that contain it, whatever
    	 * its value.
    	 */
    	public static final String IS_FULLY_EDITED_KEY = "activeable";
    	
    	public static final String DEFAULT_TYPE = "default";
    	public static final String APPLICATION_TYPE = "application";
    	
    	public static final String SCREEN_STATE_TYPE = "screen";
    	public static final String SCREEN_IS_OFF_SUBTYPE = "off";
    	public static final String SCREEN_IS_ON_SUBTYPE = "on";
    	
    	public static final String VOICE_CALL_TYPE = "voice-call";
    	public static final String VOICE_CALL_IN_PROGRESS_SUBTYPE = "in-progress";

    	public static final String CONNECTION_TYPE = "connected-to";
    	public static final String CONNECTED_TO_WALL_CHARGER_SUBTYPE = "wall-charger";
    	public static final String CONNECTED_TO_USB_SUBTYPE = "usb";
    	
    	public static final String TEMPERATURE_HIGHER_TYPE = "temperature-higher-than";

    	public static final String BATTERY_LESS_TYPE = "battery-less-than";
    	
    	public static final String AFTER_BOOT_TYPE = "after-boot";
    	    	    	
    	public static final String CHARGER_ACTIVATION_IS_DISABLED = "charger-activation-disabled";

    	public static final String CHARGER_VOLTAGE_SUPPORT_IN_PROFILE = "charger-support";
    	/**
    	 * Filled with a string argument, so a "500" gives "charger-500".
    	 */
    	public static final String CHARGER_VOLTAGE_FORMAT = "charger-%s";

    	public static final String MAX_CPU_FREQUENCY = "max-cpu-frequency";
    	public static final String MAX_CPU_FREQUENCY_SCREEN_OFF = "max-cpu-frequency-screen-off";
    	public static final String MIN_CPU_FREQUENCY = "min-cpu-frequency";

    	public static final String CPU_GOVERNOR = "governor";

    	public static final String CPU_GOVERNOR_PARAMETERS_ACTIVATION_IS_DISABLED = "governor-parameters-activation-disabled";
    	public static final String CPU_GOVERNOR_PARAMETERS_PREFIX = "governor-";
    	public static final String CPU_GOVERNOR_PARAMETERS_FORMAT = CPU_GOVERNOR_PARAMETERS_PREFIX + "%s";

    	public static final String IO_SCHEDULER = "io-scheduler";

    	public static final String CPU_VOLTAGE_ACTIVATION_IS_DISABLED = "cpu-voltage-activation-disabled";

    	public static final String CPU_VOLTAGE_SUPPORT_IN_PROFILE = "cpu-voltage-support";
    	/**
    	 * These "%d" formats need an integer argument: String.format(CPU_VOLTAGE_FORMAT, 3) gives
    	 * "cpu-voltage-3".
    	 */
    	public static final String CPU_VOLTAGE_FORMAT = "cpu-voltage-%d";

    	public static final String GPU_ACTIVATION_IS_DISABLED =  "gpu-activation-disabled";

    	public static final String GPU_SUPPORT_IN_PROFILE = "gpu-support";
    	public static final String GPU_MAX_FREQUENCY = "gpu-max-frequency";
    	public static final String GPU_MIN_FREQUENCY = "gpu-min-frequency";
    	public static final String GPU_FREQUENCY_FORMAT = "gpu-frequency-%d";

    	public static final String GPU_VOLTAGE_FORMAT = "gpu-voltage-%d";

    	public static final String MALI_PARAMETERS_ACTIVATION_IS_DISABLED = "mali-parameters-activation-is-disabled";

    	public static final String GPU_DOWN_THRESHOLD_FORMAT = "gpu-down-threshold-%d";
    	public static final String GPU_UP_THRESHOLD_FORMAT = "gpu-up-threshold-%d";
    	public static final String GPU_TIME_FORMAT = "gpu-time-%d";

    	public static final String MALI_DVFS_UTILIZATION_TIMEOUT = "mali_dvfs_utilization";

    	/**
    	 * With the ArrayOfHash layout this makes the count key "profiles-count".
    	 */
    	private static final String PREFIX = "profile";     
    	 	
        /**
         * Returns the first index whose immutable name matches, or -1; a profile without that key
         * throws NullPointerException on unboxing.
         */
        private static int findImmutableKeyPosition(List<HashMap<String,Object>> profiles,long profile_immutable_name) {
        	for (int i=0;i<profiles.size();i++) {
        		if (((Long)profiles.get(i).get(IMMUTABLE_NAME_KEY)) == profile_immutable_name) return i;
        	}
        	return -1;
        }
    	
        private static int findImmutableKeyPosition(long profile_immutable_name) {
        	return findImmutableKeyPosition(get(),profile_immutable_name);
        }        
        
        /**
         * The current time in milliseconds, so two names created within the same millisecond are
         * equal and lookups find only the first.
         */
        public static long createImmutableName() {
        	return System.currentTimeMillis();
        }    	

		/**
		 * Each call builds a new list of new maps from the flattened keys, so changes to the
		 * result are not saved until passed to set, add or replace.
		 */
		public static List<HashMap<String,Object>> get() {
    		return StorageTypes.ArrayOfHash.get(PREFIX);
    	}
    	
    	/**
    	 * Positions past the end give null; a negative position throws from the list.
    	 */
    	public static HashMap<String,Object> get(int position) {
    		List<HashMap<String,Object>> profiles = get();
    		return (position < profiles.size())?profiles.get(position):null;
    	}

    	public static HashMap<String,Object> get(long profile_immutable_name) {
    		List<HashMap<String,Object>> profiles = get();
    		int profile_immutable_name_position = findImmutableKeyPosition(profiles,profile_immutable_name);
    		return (profile_immutable_name_position != -1)?profiles.get(profile_immutable_name_position):null;
    	}

    	/**
    	 * Replaces the whole stored list, then saves and notifies PROFILES_CHANGED observers.
    	 */
    	public static void set(List<HashMap<String,Object>> profiles) {
        	StorageTypes.ArrayOfHash.set(PREFIX,profiles);
        	commit();
    	}
    	
    	public static void add(HashMap<String,Object> profile) {
            StorageTypes.ArrayOfHash.add(PREFIX, profile);
            commit();
    	}
    	
    	public static void replace(int position,HashMap<String,Object> profile) {
            StorageTypes.ArrayOfHash.replace(PREFIX,position,profile);
            commit();
    	}
    	
    	public static void replace(long profile_immutable_name,HashMap<String,Object> profile) {
    		int profile_immutable_name_position = findImmutableKeyPosition(profile_immutable_name);
    		if (profile_immutable_name_position != -1) {
    			replace(profile_immutable_name_position,profile);
    			commit();
    		}
    	}
     
    	public static void remove(){
    		StorageTypes.ArrayOfHash.remove(PREFIX);
    		commit();
    	}
    	
    	/**
    	 * Positions past the end are ignored; otherwise later profiles shift down one, and the
    	 * whole list is rewritten so indexes stay contiguous.
    	 */
    	private static void remove(List<HashMap<String,Object>> profiles,int position) {
    		if (position < profiles.size()) {
    			profiles.remove(position);
    			set(profiles);
    		}
    	}
    	
    	public static void remove(int position) {
    		remove(get(),position);
    	}
    	
    	public static void remove(long profile_immutable_name) {
    		List<HashMap<String,Object>> profiles = get();
    		int profile_immutable_name_position = findImmutableKeyPosition(profiles,profile_immutable_name);
    		if (profile_immutable_name_position != -1) {
    			remove(profiles,profile_immutable_name_position);
    		}
    	}
    	
    	/**
    	 * Matches when the types are equal, the subtypes are equal (a profile with no subtype
    	 * matches any), and the comma-split application lists compare equal through
    	 * StringUtilities.equals. A null profile gives false.
    	 */
    	public static boolean refersToSameCondition(HashMap<String,Object> profile,String type,Object subtype,String[] selected_apps) {
    		if (profile != null) {
    			if (profile.get(TYPE_KEY).equals(type) &&
    					(profile.containsKey(SUBTYPE_KEY)?profile.get(SUBTYPE_KEY).equals(subtype):true)) {
    				String[] application_names = profile.containsKey(ACTIVE_APPLICATIONS_KEY)?((String)profile.get(ACTIVE_APPLICATIONS_KEY)).split(ACTIVE_APPLICATIONS_SEPARATOR):null;
    				return StringUtilities.equals(application_names,selected_apps);
    			}
    		}
    		return false;
    	}
    	/**
    	 * Pulls type, subtype and application list out of profile2 and compares them the same way;
    	 * a null profile2 gives false.
    	 */
    	public static boolean refersToSameCondition(HashMap<String,Object> profile1,HashMap<String,Object>profile2) {
    		if (profile2 != null) {
        		return refersToSameCondition(profile1,(String)profile2.get(TYPE_KEY),
        				profile2.containsKey(SUBTYPE_KEY)?profile2.get(SUBTYPE_KEY):null,
        				profile2.containsKey(ACTIVE_APPLICATIONS_KEY)?((String)profile2.get(ACTIVE_APPLICATIONS_KEY)).split(ACTIVE_APPLICATIONS_SEPARATOR):null);    			
    		}
    		return false;
    	}

    	/**
    	 * Copies the stored profile under a new immutable name and appends it; an out-of-range
    	 * position copies null, so only a map holding the new name is added.
    	 */
    	public static HashMap<String,Object> clone(int position) {
    		HashMap<String,Object> cloned_profile = clone(get(position));
    		ProfilePreferences.add(cloned_profile);
    		return cloned_profile;
    	}
    	
    	/**
    	 * A shallow copy whose immutable name is always replaced with a fresh one, so the copy can
    	 * be looked up on its own.
    	 */
    	public static HashMap<String,Object> clone(HashMap<String,Object> values) {
    		HashMap<String,Object> new_values = new HashMap<String,Object>();
    		if (values != null) {
    			for (String key : values.keySet()) {
        			new_values.put(key, values.get(key));
        		}
    		}
    		new_values.put(IMMUTABLE_NAME_KEY,ProfilePreferences.createImmutableName());
    		return new_values;
    	}
    	
    	/**
    	 * Unlike clone, the immutable name is kept; only a null input gets a new one.
    	 */
    	public static HashMap<String,Object> duplicate(HashMap<String,Object> values) {
    		HashMap<String,Object> new_values = new HashMap<String,Object>();
    		if (values != null) {
    			for (String key : values.keySet()) {
        			new_values.put(key, values.get(key));
        		}
    		}else {
        		new_values.put(IMMUTABLE_NAME_KEY,ProfilePreferences.createImmutableName());    			
    		}
    		return new_values;
    	}
    	
    	public static boolean isEmpty() {
    		return get().isEmpty();
    	}
    	
        /**
         * Every profile change saves the whole map and notifies observers registered for
         * PROFILES_CHANGED.
         */
        private static void commit() {
        	UserDataPreferences.commit(Observers.PROFILES_CHANGED);
        }    	
    }
}
