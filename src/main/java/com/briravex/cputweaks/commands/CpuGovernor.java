/*
 * Controls the CPU frequency governor through shell commands. It reads the active governor, writes
 * a new one to the governor file and to the matching file of every other online core, and reads
 * and writes each governor's tunable files. Parameter objects bound to an outer instance run cat,
 * echo and ls -l through the same executor, and pass tunables around as key=value pairs joined by
 * '@'. A governor's files are only read or listed while that governor is active, so those paths
 * switch to it briefly and then switch back. Static state holds the available governor list,
 * loaded by initialize(pShell), and a per-governor cache of discovered parameter file names that
 * all instances share.
 */
package com.briravex.cputweaks.commands;

import com.briravex.cputweaks.R;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.ShellProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Commands are built as plain strings and handed to execute. In most places a command counts as
 * successful only when execute returns true and getErrorOutput is null afterwards. Output is
 * always read straight after the execute that produced it, before any other command runs. The
 * inner parameter objects issue their commands through this same instance via CpuGovernor.this.
 */
public class  CpuGovernor extends ShellConsoleCommandExecutor {
	
	/**
	 * Reads a sysfs file. set(HashMap) also uses it as a probe, so that only files that can be
	 * read get written.
	 */
	private final static String CAT_COMMAND = "cat";
	private final static String ECHO_COMMAND = "echo";
	
	/**
	 * Maps a governor name to the file names found by listing its folder, and is shared by every
	 * CpuGovernor instance. A null array is stored when the listing finds nothing. containsKey
	 * still reports that entry, so discovery is not repeated for that name.
	 */
	private static HashMap<String, String[]> iGovernorParameters = new HashMap<String, String[]>(); 
	/**
	 * Makes the static initialize(pShell) run its read only once. It becomes true after the first
	 * attempt whether or not governors were found, and the NativeSupportedGovernorParameters
	 * constructor sets it back to false.
	 */
	private static boolean iInitialized = false;
	/**
	 * Names read from the available-governors file. It stays null until initialize(pShell) reads
	 * that file with non-null output.
	 */
	private static List<String> iGovernors = null;
	
	/**
	 * A non-static inner class, so each object uses the executor and governor get/set of its
	 * enclosing CpuGovernor. Subclasses supply the governor name, its keys and a key-to-file
	 * mapping. The string form produced by toString(HashMap) is parsed back by fromString.
	 */
	public abstract class GovernorParameters {
		/**
		 * Splits a key from its value, as in "up_threshold=80". A value that itself contains '='
		 * yields three parts on parsing, and getValuesFromString drops that pair.
		 */
		public final static String KEY_VALUE_SEPARATOR = "=";
		/**
		 * Joins pairs, as in "up_threshold=80@sampling_rate=50000". A value containing '@' would
		 * be cut into separate pairs when parsed back. Both characters are literal when
		 * String.split treats them as a regular expression.
		 */
		public final static String KEY_VALUE_PAIRS_SEPARATOR = "@";
		
		/**
		 * The long listing is used so that the permission column can pick out regular writable
		 * files. The file name is taken as the last space-separated field.
		 */
		private final static String LS_COMMAND = "ls -l";
		
		/**
		 * Compared with the text returned by the outer get() and written by the outer set().
		 * NotNativeSupportedGovernorParameters.instantiate reassigns it.
		 */
		protected String iName;
		/**
		 * Parameter keys in a fixed order. It may be null, meaning no parameters, in which case
		 * get() returns null and fromString skips completion. initialize() and instantiate()
		 * replace it with discovered names.
		 */
		protected String [] iKeys;
		/**
		 * Key to file path. get() and set() only touch keys present here. An entry in a value map
		 * whose key is not in this map is ignored by set.
		 */
		protected HashMap<String,String> iFilenames;
		
		/**
		 * Pairs keys with file names by index, so pFilenames must be at least as long as pKeys or
		 * an ArrayIndexOutOfBoundsException is thrown. When pKeys is null the map stays empty and
		 * pFilenames is never read, which lets the generic subclass pass null for both.
		 */
		GovernorParameters(String pName, String [] pKeys, String [] pFilenames) {
			iName = pName;
			iKeys = pKeys;
			iFilenames = new HashMap<String, String>();
			if (iKeys != null) {
				for(int i=0; i<iKeys.length; i++)
					iFilenames.put(iKeys[i], pFilenames[i]);
			}
		}
		
		public String getName() {
			return iName;
		}
		
		/**
		 * Builds the pair string from a map. For example, {up_threshold=80, sampling_rate=50000}
		 * becomes "up_threshold=80@sampling_rate=50000", with pairs in HashMap iteration order,
		 * which is not fixed. A null or empty map gives "". It takes a parameter, so it overloads
		 * Object.toString rather than overriding it.
		 */
		public String toString(HashMap<String, String> pValues) {
			String values = "";
			if (pValues != null) {
				// Empty before the first pair, so the result never starts with '@'. It becomes '@'
				// after the first pair has been appended.
				String separator = "";
				for(String key : pValues.keySet()) {
					values += String.format("%s%s%s%s", separator, key, KEY_VALUE_SEPARATOR, pValues.get(key));
					separator = KEY_VALUE_PAIRS_SEPARATOR;
				}
			}
			return values;
		}
		
		/**
		 * Parses the pair string. For example, "up_threshold=90@sampling_rate=" gives only
		 * {up_threshold=90}, because split drops trailing empty strings, leaving "sampling_rate="
		 * as a single part. A null input gives an empty map, never null. A repeated key keeps its
		 * last value. Keys not known to this governor are kept here and ignored later by set.
		 */
		private HashMap<String, String> getValuesFromString(String pValuesString) {
			HashMap<String, String> values = new HashMap<String, String>();
			if (pValuesString != null) {
				// An empty input yields one empty part, which fails the two-part check below, so
				// the result is an empty map.
				String [] key_value_pairs = pValuesString.split(KEY_VALUE_PAIRS_SEPARATOR);
				for(String key_value_pair : key_value_pairs) {
					String [] data = key_value_pair.split(KEY_VALUE_SEPARATOR);
					// Exactly two parts are required. "a=b=c" (three parts) and "a" (one part) are
					// both skipped silently.
					if (data.length == 2)
						values.put(data[0], data[1]);
				}
			}
			return values;
		}
		
		/**
		 * Fills keys missing from pValues with the values currently in this governor's files. To
		 * read them it activates this governor if another one is running and restores the previous
		 * one afterwards. If the active governor cannot be read, or switching fails, pValues is
		 * left unchanged.
		 */
		private void combineWithActualValues(HashMap<String, String> pValues) {
			String current_governor = CpuGovernor.this.get();
			// Short-circuiting means set(iName) is only tried when a different governor is active.
			// A null current governor stops everything before any switch.
			if ((current_governor != null) && (current_governor.equals(iName) || CpuGovernor.this.set(iName))) {
				// This is the inner get(), reading this governor's files now that it is the active
				// one. It may return null if no file could be read.
				HashMap<String, String> actual_values = get();
				// Puts the previously active governor back only when a switch was made here. The
				// result of this restoring set is not checked.
				if (!current_governor.equals(iName)) CpuGovernor.this.set(current_governor);
				if (actual_values != null) {
					for(String key : actual_values.keySet()) {
						// Values already supplied by the caller win, and only absent keys are
						// taken from the live files.
						if (!pValues.containsKey(key)) pValues.put(key, actual_values.get(key));
					}
				}
			}
		}
		
		/**
		 * Parses a pair string and, if asked, completes it so that every known key has a value
		 * before being applied. For example, with the five ondemand keys and input
		 * "up_threshold=90", the other four are read from the files while up_threshold stays 90.
		 */
		public HashMap<String, String> fromString(String pValuesString, boolean pApplyCompleteValuesToGovernor) {
			HashMap<String, String> values = getValuesFromString(pValuesString);
			// With the flag false, or with no key list, the parsed map is returned as is, possibly
			// empty.
			if (pApplyCompleteValuesToGovernor && (iKeys != null)) {
				boolean some_value_missing = false;
				for(String key : iKeys) {
					// One missing key is enough to read the live values. Reading them costs a
					// governor switch and back, so it is skipped when the input is already
					// complete.
					if (!values.containsKey(key)) {
						some_value_missing = true;
						break;
					}
				}
				if (some_value_missing) combineWithActualValues(values);
			}
			return values;
		}

		/**
		 * Reads each key's file with cat and returns key to raw standard output. A key whose cat
		 * fails or reports error output is left out. When no file could be read the result is null
		 * rather than an empty map. combineWithActualValues activates the governor before calling
		 * this.
		 */
		public HashMap<String, String> get() {
			HashMap<String, String> values = null;
			if (iKeys != null) {
				for(int i=0; i<iKeys.length; i++) {
					// Both conditions must hold: the command ran, and nothing was written to error
					// output.
					if (CpuGovernor.this.execute(CAT_COMMAND + " " + iFilenames.get(iKeys[i])) && (CpuGovernor.this.getErrorOutput() == null)) {
						// Created lazily, so that null tells the caller nothing was readable at
						// all.
						if (values == null) values = new HashMap<String, String>();
						values.put(iKeys[i], CpuGovernor.this.getStandardOutput());
					}
				}
			}
			return values;
		}
		
		/**
		 * Writes each value to its file. It stops at the first write that fails on a file that
		 * could be read, and returns false in that case. Otherwise it returns true.
		 */
		public boolean set(HashMap<String, String> pValues) {
			boolean success = false;
			// A null map writes nothing and still reaches the final return true.
			if (pValues != null) {
				for(String key : pValues.keySet()) {
					String value = pValues.get(key);
					// Null or empty values and keys without a known file are skipped, not treated
					// as failures. So a map of only unknown keys also returns true.
					if ((value != null) && (value.length() > 0) && iFilenames.containsKey(key)) {
						// On the early return below, success is still false, so failure is
						// reported. Entries visited earlier, in HashMap order, have already been
						// written and are not rolled back, so a failure can leave the governor
						// partly updated.
						String filename = iFilenames.get(key);
						// Files that can't be read are skipped; a failed write on a readable file aborts
						if  (CpuGovernor.this.execute(CAT_COMMAND + " " + filename) &&
								(CpuGovernor.this.getErrorOutput() == null) &&
								((CpuGovernor.this.execute(ECHO_COMMAND + " " + quoteShellArgument(value) + " > " + filename) == false) ||
								(CpuGovernor.this.getErrorOutput() != null)))
							return success;
					}
				}
			}
			// True also when every entry was skipped. It does not mean that anything was written.
			return true;
		}
		
		// The governor is activated temporarily so its parameter files can be listed
		protected String [] getGovernorParameters(String pGovernor) {
			// Stays null unless at least one writable regular file is found, so callers get null,
			// not an empty array, for "nothing found".
			String [] parameters = null;
			// The active governor is needed so it can be restored afterwards. If it cannot be
			// read, nothing is switched or listed.
			String old_governor = CpuGovernor.this.get();
			if (old_governor != null) {
				List<String> list = new ArrayList<String>();
				// Switches only when pGovernor is not already active. If the switch fails, the
				// method returns null without listing anything.
				if (old_governor.equals(pGovernor) || CpuGovernor.this.set(pGovernor)) {
					// The folder comes from Constants for this governor name. A failing ls leaves
					// the list empty but still restores the old governor below.
					if (CpuGovernor.this.execute(LS_COMMAND + " " + Constants.getCpuGovernorBaseFolder(iShell, pGovernor))) {
						String output = CpuGovernor.this.getStandardOutput();
						if (output != null) {
							for(String line : output.split("\n")) {
					    		// Keeps lines for regular files whose owner can read and write
					    		// them. For example, "-rw-r--r-- root root 4096 ... up_threshold"
					    		// is kept, while lines starting with "d" (directories) or "-r--"
					    		// (read-only files) are skipped.
					    		if (line.startsWith("-rw")) {
					    			// The name is the text after the last space. For "... 4096
					    			// up_threshold", lastIndexOf finds the space before the name
					    			// and substring(index + 1) yields "up_threshold".
					    			int index = line.lastIndexOf(" ");
					    			list.add(line.substring(index + 1));
					    		}
					    	}
						}
					}  
					// Restores the previous governor whether or not the listing succeeded, but
					// only when a switch was made above.
					if (!old_governor.equals(pGovernor)) CpuGovernor.this.set(old_governor);
					// toArray with a correctly sized array returns that array filled in list
					// order.
					if (list.size() > 0) parameters = list.toArray(new String[list.size()]);
				}
			}
			return parameters;
		}
	}
	
	/**
	 * Adds a built-in key list plus four parallel arrays of string resource ids: localized and
	 * English titles and descriptions. Index i in every array belongs to key i. The maps built
	 * from them let a caller look up the text for a key.
	 */
	public abstract class NativeSupportedGovernorParameters extends GovernorParameters {
		/**
		 * Keeps the constructor's keys apart from iKeys. The title and description maps stay keyed
		 * by these even after initialize() replaces iKeys with discovered names.
		 */
		private String [] iNativeKeys;
		private int []iTitlesVector, iDescriptionsVector;
		/**
		 * Built on first use by the getters below, and null until then.
		 */
		private HashMap<String,Integer> iTitlesHash, iDescriptionsHash;
		private int []iEnglishTitlesVector, iEnglishDescriptionsVector;
		/**
		 * Same lazy caching as above, for the English resource ids.
		 */
		private HashMap<String,Integer> iEnglishTitlesHash, iEnglishDescriptionsHash;
		
		/**
		 * All four int arrays must be at least as long as pKeys. The map-building getters index
		 * them by the key position and throw otherwise.
		 */
		NativeSupportedGovernorParameters(String pName, String [] pKeys, String [] pFilenames, int [] pTitles, int [] pDescriptions,  int [] pEnglishTitles, int [] pEnglishDescriptions) {
			super(pName, pKeys, pFilenames);
			iNativeKeys = pKeys;
			iTitlesVector = pTitles;
			iDescriptionsVector = pDescriptions;
			iTitlesHash = null;
			iDescriptionsHash = null;
			iEnglishTitlesVector = pEnglishTitles;
			iEnglishDescriptionsVector = pEnglishDescriptions;
			iEnglishTitlesHash = null;
			iEnglishDescriptionsHash = null;
			// This writes the outer static flag. Constructing a CpuGovernor creates seven of these
			// objects, so after each construction the next static initialize(pShell) reads the
			// available governors again.
			iInitialized = false;
		}

		/**
		 * The first call for a given name, across all instances, discovers that governor's files
		 * by listing its folder. It replaces the built-in keys and absolute paths with the
		 * discovered names under the base folder Constants gives. When the name is already cached,
		 * this instance keeps the keys and paths from its constructor. When discovery found
		 * nothing, iKeys becomes null and iFilenames empty, so get() returns null and set() writes
		 * nothing.
		 */
		public void initialize() {
			if (!iGovernorParameters.containsKey(iName)) {
				// The assignment inside put both caches the discovered array and installs it as
				// this object's key list.
				iGovernorParameters.put(iName, iKeys = getGovernorParameters(iName));
				// Cleared before refilling, so no built-in absolute path survives for a key that
				// discovery did not find.
				iFilenames.clear();
				if (iKeys != null) {
					String folder = Constants.getCpuGovernorBaseFolder(iShell, iName);
					// Each path is folder plus "/" plus key. With folder F and key "up_threshold"
					// the path is "F/up_threshold".
					for(String key : iKeys)
						iFilenames.put(key, String.format("%s/%s", folder, key));
				}
			}
		}
		
		/**
		 * Built once from iNativeKeys and iTitlesVector, then the same map is returned on every
		 * call, so a change a caller makes to it persists. A key found only by discovery has no
		 * entry here, so get on it returns null.
		 */
		public HashMap<String, Integer> getTitles() {
			if (iTitlesHash == null) {
				iTitlesHash = new HashMap<String, Integer>();
				for(int i=0; i<iNativeKeys.length; i++)
					iTitlesHash.put(iNativeKeys[i], iTitlesVector[i]);
			}
			return iTitlesHash;
		}

		/**
		 * Same lazy build as getTitles, pairing the built-in keys with the localized description
		 * ids.
		 */
		public HashMap<String, Integer> getDescriptions() {
			if (iDescriptionsHash == null) {
				iDescriptionsHash = new HashMap<String, Integer>();
				for(int i=0; i<iNativeKeys.length; i++)
					iDescriptionsHash.put(iNativeKeys[i], iDescriptionsVector[i]);
			}
			return iDescriptionsHash;
		}

		/**
		 * Same lazy build, pairing the built-in keys with the English title ids.
		 */
		public HashMap<String, Integer> getEnglishTitles() {
			if (iEnglishTitlesHash == null) {
				iEnglishTitlesHash = new HashMap<String, Integer>();
				for(int i=0; i<iNativeKeys.length; i++)
					iEnglishTitlesHash.put(iNativeKeys[i], iEnglishTitlesVector[i]);
			}
			return iEnglishTitlesHash;
		}

		/**
		 * Same lazy build, pairing the built-in keys with the English description ids.
		 */
		public HashMap<String, Integer> getEnglishDescriptions() {
			if (iEnglishDescriptionsHash == null) {
				iEnglishDescriptionsHash = new HashMap<String, Integer>();
				for(int i=0; i<iNativeKeys.length; i++)
					iEnglishDescriptionsHash.put(iNativeKeys[i], iEnglishDescriptionsVector[i]);
			}
			return iEnglishDescriptionsHash;
		}
	}

	/**
	 * Built-in parameters for the governor named "ondemand": five keys, each also the file name
	 * under ROOT_DIRECTORY. The six arrays passed to super list these five in one shared order,
	 * which keeps index i aligned across keys, paths and resource ids.
	 */
	public class OnDemand extends NativeSupportedGovernorParameters {
		/**
		 * Base of the built-in absolute paths below. They are used until initialize() swaps in
		 * paths built from the folder Constants returns.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/ondemand/";
		
		private final static String UP_TRESHOLD_KEY = "up_threshold";
		private final static String SAMPLING_RATE_KEY = "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_KEY = "sampling_down_factor";
		private final static String DOWN_DIFFERENTIAL_KEY = "down_differential";
		private final static String FREQ_STEP_KEY = "freq_step";
		
		private final static String UP_TRESHOLD_FILENAME = ROOT_DIRECTORY + "up_threshold";
		private final static String SAMPLING_RATE_FILENAME = ROOT_DIRECTORY + "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_FILENAME = ROOT_DIRECTORY + "sampling_down_factor";
		private final static String DOWN_DIFFERENTIAL_FILENAME = ROOT_DIRECTORY + "down_differential";
		private final static String FREQ_STEP_FILENAME = ROOT_DIRECTORY + "freq_step";
		
		private final static int UP_THRESHOLD_TITLE = R.string.ondemand_up_threshold_title;
		private final static int SAMPLING_RATE_TITLE = R.string.ondemand_sampling_rate_title;
		private final static int SAMPLING_DOWN_FACTOR_TITLE = R.string.ondemand_sampling_down_factor_title;
		private final static int DOWN_DIFFERENTIAL_TITLE = R.string.ondemand_down_differential_title;
		private final static int FREQ_STEP_TITLE = R.string.ondemand_freq_step_title;
		private final static int UP_THRESHOLD_TITLE_ENGLISH = R.string.ondemand_up_threshold_title_english;
		private final static int SAMPLING_RATE_TITLE_ENGLISH = R.string.ondemand_sampling_rate_title_english;
		private final static int SAMPLING_DOWN_FACTOR_TITLE_ENGLISH = R.string.ondemand_sampling_down_factor_title_english;
		private final static int DOWN_DIFFERENTIAL_TITLE_ENGLISH = R.string.ondemand_down_differential_title_english;
		private final static int FREQ_STEP_TITLE_ENGLISH = R.string.ondemand_freq_step_title_english;
		private final static int UP_THRESHOLD_DESCRIPTION = R.string.ondemand_up_threshold_info;
		private final static int SAMPLING_RATE_DESCRIPTION = R.string.ondemand_sampling_rate_info;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION = R.string.ondemand_sampling_down_factor_info;
		private final static int DOWN_DIFFERENTIAL_DESCRIPTION = R.string.ondemand_down_differential_info;
		private final static int FREQ_STEP_DESCRIPTION = R.string.ondemand_freq_step_info;
		private final static int UP_THRESHOLD_DESCRIPTION_ENGLISH = R.string.ondemand_up_threshold_info_english;
		private final static int SAMPLING_RATE_DESCRIPTION_ENGLISH = R.string.ondemand_sampling_rate_info_english;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH = R.string.ondemand_sampling_down_factor_info_english;
		private final static int DOWN_DIFFERENTIAL_DESCRIPTION_ENGLISH = R.string.ondemand_down_differential_info_english;
		private final static int FREQ_STEP_DESCRIPTION_ENGLISH = R.string.ondemand_freq_step_info_english;
		
		/**
		 * The name given here must equal the text the governor file holds for this governor. get()
		 * and set() compare against it and write it.
		 */
		OnDemand() {
			super("ondemand",
					new String [] { UP_TRESHOLD_KEY, SAMPLING_RATE_KEY, SAMPLING_DOWN_FACTOR_KEY, DOWN_DIFFERENTIAL_KEY, FREQ_STEP_KEY },
					new String [] { UP_TRESHOLD_FILENAME, SAMPLING_RATE_FILENAME, SAMPLING_DOWN_FACTOR_FILENAME, DOWN_DIFFERENTIAL_FILENAME, FREQ_STEP_FILENAME },
					new int [] { UP_THRESHOLD_TITLE, SAMPLING_RATE_TITLE, SAMPLING_DOWN_FACTOR_TITLE, DOWN_DIFFERENTIAL_TITLE, FREQ_STEP_TITLE },
					new int [] { UP_THRESHOLD_DESCRIPTION, SAMPLING_RATE_DESCRIPTION, SAMPLING_DOWN_FACTOR_DESCRIPTION, DOWN_DIFFERENTIAL_DESCRIPTION, FREQ_STEP_DESCRIPTION },
					new int [] { UP_THRESHOLD_TITLE_ENGLISH, SAMPLING_RATE_TITLE_ENGLISH, SAMPLING_DOWN_FACTOR_TITLE_ENGLISH, DOWN_DIFFERENTIAL_TITLE_ENGLISH, FREQ_STEP_TITLE_ENGLISH },
					new int [] { UP_THRESHOLD_DESCRIPTION_ENGLISH, SAMPLING_RATE_DESCRIPTION_ENGLISH, SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH, DOWN_DIFFERENTIAL_DESCRIPTION_ENGLISH, FREQ_STEP_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Built-in parameters for "conservative": five keys, with down_threshold where ondemand has
	 * down_differential. All six arrays below list them in the same order.
	 */
	public class Conservative extends NativeSupportedGovernorParameters {
		/**
		 * Absolute base of the built-in paths. initialize() can replace these with discovered
		 * ones.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/conservative/";
		
		private final static String UP_THRESHOLD_KEY = "up_threshold";
		private final static String DOWN_THRESHOLD_KEY = "down_threshold";
		private final static String SAMPLING_RATE_KEY = "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_KEY = "sampling_down_factor";
		private final static String FREQ_STEP_KEY = "freq_step";
		
		private final static String UP_THRESHOLD_FILENAME = ROOT_DIRECTORY + "up_threshold";
		private final static String DOWN_THRESHOLD_FILENAME = ROOT_DIRECTORY + "down_threshold";
		private final static String SAMPLING_RATE_FILENAME = ROOT_DIRECTORY + "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_FILENAME = ROOT_DIRECTORY + "sampling_down_factor";
		private final static String FREQ_STEP_FILENAME = ROOT_DIRECTORY + "freq_step";
		
		private final static int UP_THRESHOLD_TITLE = R.string.conservative_up_threshold_title;
		private final static int DOWN_THRESHOLD_TITLE = R.string.conservative_down_threshold_title;
		private final static int SAMPLING_RATE_TITLE = R.string.conservative_sampling_rate_title;
		private final static int SAMPLING_DOWN_FACTOR_TITLE = R.string.conservative_sampling_down_factor_title;
		private final static int FREQ_STEP_TITLE = R.string.conservative_freq_step_title;
		private final static int UP_THRESHOLD_TITLE_ENGLISH = R.string.conservative_up_threshold_title_english;
		private final static int DOWN_THRESHOLD_TITLE_ENGLISH = R.string.conservative_down_threshold_title_english;
		private final static int SAMPLING_RATE_TITLE_ENGLISH = R.string.conservative_sampling_rate_title_english;
		private final static int SAMPLING_DOWN_FACTOR_TITLE_ENGLISH = R.string.conservative_sampling_down_factor_title_english;
		private final static int FREQ_STEP_TITLE_ENGLISH = R.string.conservative_freq_step_title_english;
		private final static int UP_THRESHOLD_DESCRIPTION = R.string.conservative_up_threshold_info;
		private final static int DOWN_THRESHOLD_DESCRIPTION = R.string.conservative_down_threshold_info;
		private final static int SAMPLING_RATE_DESCRIPTION = R.string.conservative_sampling_rate_info;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION = R.string.conservative_sampling_down_factor_info;
		private final static int FREQ_STEP_DESCRIPTION = R.string.conservative_freq_step_info;
		private final static int UP_THRESHOLD_DESCRIPTION_ENGLISH = R.string.conservative_up_threshold_info_english;
		private final static int DOWN_THRESHOLD_DESCRIPTION_ENGLISH = R.string.conservative_down_threshold_info_english;
		private final static int SAMPLING_RATE_DESCRIPTION_ENGLISH = R.string.conservative_sampling_rate_info_english;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH = R.string.conservative_sampling_down_factor_info_english;
		private final static int FREQ_STEP_DESCRIPTION_ENGLISH = R.string.conservative_freq_step_info_english;
		
		/**
		 * As with the other governors, reordering one array without the others would pair a key
		 * with the wrong file or text.
		 */
		Conservative() {
			super("conservative",
					new String [] { UP_THRESHOLD_KEY, DOWN_THRESHOLD_KEY, SAMPLING_RATE_KEY, SAMPLING_DOWN_FACTOR_KEY, FREQ_STEP_KEY },
					new String [] { UP_THRESHOLD_FILENAME, DOWN_THRESHOLD_FILENAME, SAMPLING_RATE_FILENAME, SAMPLING_DOWN_FACTOR_FILENAME, FREQ_STEP_FILENAME },
					new int [] { UP_THRESHOLD_TITLE, DOWN_THRESHOLD_TITLE, SAMPLING_RATE_TITLE, SAMPLING_DOWN_FACTOR_TITLE, FREQ_STEP_TITLE },
					new int [] { UP_THRESHOLD_DESCRIPTION, DOWN_THRESHOLD_DESCRIPTION, SAMPLING_RATE_DESCRIPTION, SAMPLING_DOWN_FACTOR_DESCRIPTION, FREQ_STEP_DESCRIPTION },
					new int [] { UP_THRESHOLD_TITLE_ENGLISH, DOWN_THRESHOLD_TITLE_ENGLISH, SAMPLING_RATE_TITLE_ENGLISH, SAMPLING_DOWN_FACTOR_TITLE_ENGLISH, FREQ_STEP_TITLE_ENGLISH },
					new int [] { UP_THRESHOLD_DESCRIPTION_ENGLISH, DOWN_THRESHOLD_DESCRIPTION_ENGLISH, SAMPLING_RATE_DESCRIPTION_ENGLISH, SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH, FREQ_STEP_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Built-in parameters for "lulzactive": six keys, each named like its file under
	 * ROOT_DIRECTORY, paired by index with the resource ids in the constructor.
	 */
	public class LulzActive extends NativeSupportedGovernorParameters {
		/**
		 * Absolute base of the built-in paths, used until initialize() installs discovered ones.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/lulzactive/";
		
		private final static String INC_CPU_LOAD_KEY = "inc_cpu_load";
		private final static String PUMP_UP_STEP_KEY = "pump_up_step";
		private final static String PUMP_DOWN_STEP_KEY = "pump_down_step";
		private final static String SCREEN_OFF_MIN_STEP_KEY = "screen_off_min_step";
		private final static String UP_SAMPLE_TIME_KEY = "up_sample_time";
		private final static String DOWN_SAMPLE_TIME_KEY = "down_sample_time";
		
		private final static String INC_CPU_LOAD_FILENAME = ROOT_DIRECTORY + "inc_cpu_load";
		private final static String PUMP_UP_STEP_FILENAME = ROOT_DIRECTORY + "pump_up_step";
		private final static String PUMP_DOWN_STEP_FILENAME = ROOT_DIRECTORY + "pump_down_step";
		private final static String SCREEN_OFF_MIN_STEP_FILENAME = ROOT_DIRECTORY + "screen_off_min_step";
		private final static String UP_SAMPLE_TIME_FILENAME = ROOT_DIRECTORY + "up_sample_time";
		private final static String DOWN_SAMPLE_TIME_FILENAME = ROOT_DIRECTORY + "down_sample_time";
		
		private final static int INC_CPU_LOAD_TITLE = R.string.lulzactive_inc_cpu_load_title;
		private final static int PUMP_UP_STEP_TITLE = R.string.lulzactive_pump_up_step_title;
		private final static int PUMP_DOWN_STEP_TITLE = R.string.lulzactive_pump_down_step_title;
		private final static int SCREEN_OFF_MIN_STEP_TITLE = R.string.lulzactive_screen_off_min_step_title;
		private final static int UP_SAMPLE_TIME_TITLE = R.string.lulzactive_up_sample_time_title;
		private final static int DOWN_SAMPLE_TIME_TITLE = R.string.lulzactive_down_sample_time_title;
		private final static int INC_CPU_LOAD_TITLE_ENGLISH = R.string.lulzactive_inc_cpu_load_title_english;
		private final static int PUMP_UP_STEP_TITLE_ENGLISH = R.string.lulzactive_pump_up_step_title_english;
		private final static int PUMP_DOWN_STEP_TITLE_ENGLISH = R.string.lulzactive_pump_down_step_title_english;
		private final static int SCREEN_OFF_MIN_STEP_TITLE_ENGLISH = R.string.lulzactive_screen_off_min_step_title_english;
		private final static int UP_SAMPLE_TIME_TITLE_ENGLISH = R.string.lulzactive_up_sample_time_title_english;
		private final static int DOWN_SAMPLE_TIME_TITLE_ENGLISH = R.string.lulzactive_down_sample_time_title_english;
		private final static int INC_CPU_LOAD_DESCRIPTION = R.string.lulzactive_inc_cpu_load_info;
		private final static int PUMP_UP_STEP_DESCRIPTION = R.string.lulzactive_pump_up_step_info;
		private final static int PUMP_DOWN_STEP_DESCRIPTION = R.string.lulzactive_pump_down_step_info;
		private final static int SCREEN_OFF_MIN_STEP_DESCRIPTION = R.string.lulzactive_screen_off_min_step_info;
		private final static int UP_SAMPLE_TIME_DESCRIPTION = R.string.lulzactive_up_sample_time_info;
		private final static int DOWN_SAMPLE_TIME_DESCRIPTION = R.string.lulzactive_down_sample_time_info;
		private final static int INC_CPU_LOAD_DESCRIPTION_ENGLISH = R.string.lulzactive_inc_cpu_load_info_english;
		private final static int PUMP_UP_STEP_DESCRIPTION_ENGLISH = R.string.lulzactive_pump_up_step_info_english;
		private final static int PUMP_DOWN_STEP_DESCRIPTION_ENGLISH = R.string.lulzactive_pump_down_step_info_english;
		private final static int SCREEN_OFF_MIN_STEP_DESCRIPTION_ENGLISH = R.string.lulzactive_screen_off_min_step_info_english;
		private final static int UP_SAMPLE_TIME_DESCRIPTION_ENGLISH = R.string.lulzactive_up_sample_time_info_english;
		private final static int DOWN_SAMPLE_TIME_DESCRIPTION_ENGLISH = R.string.lulzactive_down_sample_time_info_english;
		
		/**
		 * All six arrays keep one order, from inc_cpu_load through down_sample_time.
		 */
		LulzActive() {
			super("lulzactive",
					new String [] { INC_CPU_LOAD_KEY, PUMP_UP_STEP_KEY, PUMP_DOWN_STEP_KEY, SCREEN_OFF_MIN_STEP_KEY, UP_SAMPLE_TIME_KEY, DOWN_SAMPLE_TIME_KEY },
					new String [] { INC_CPU_LOAD_FILENAME, PUMP_UP_STEP_FILENAME, PUMP_DOWN_STEP_FILENAME, SCREEN_OFF_MIN_STEP_FILENAME, UP_SAMPLE_TIME_FILENAME, DOWN_SAMPLE_TIME_FILENAME },
					new int [] { INC_CPU_LOAD_TITLE, PUMP_UP_STEP_TITLE, PUMP_DOWN_STEP_TITLE, SCREEN_OFF_MIN_STEP_TITLE, UP_SAMPLE_TIME_TITLE, DOWN_SAMPLE_TIME_TITLE },
					new int [] { INC_CPU_LOAD_DESCRIPTION, PUMP_UP_STEP_DESCRIPTION, PUMP_DOWN_STEP_DESCRIPTION, SCREEN_OFF_MIN_STEP_DESCRIPTION, UP_SAMPLE_TIME_DESCRIPTION, DOWN_SAMPLE_TIME_DESCRIPTION },
					new int [] { INC_CPU_LOAD_TITLE_ENGLISH, PUMP_UP_STEP_TITLE_ENGLISH, PUMP_DOWN_STEP_TITLE_ENGLISH, SCREEN_OFF_MIN_STEP_TITLE_ENGLISH, UP_SAMPLE_TIME_TITLE_ENGLISH, DOWN_SAMPLE_TIME_TITLE_ENGLISH },
					new int [] { INC_CPU_LOAD_DESCRIPTION_ENGLISH, PUMP_UP_STEP_DESCRIPTION_ENGLISH, PUMP_DOWN_STEP_DESCRIPTION_ENGLISH, SCREEN_OFF_MIN_STEP_DESCRIPTION_ENGLISH, UP_SAMPLE_TIME_DESCRIPTION_ENGLISH, DOWN_SAMPLE_TIME_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Same six keys as LulzActive, but under the lulzactiveq folder and with resource ids of their
	 * own, registered under the name "lulzactiveq".
	 */
	public class LulzActiveQ extends NativeSupportedGovernorParameters {
		/**
		 * Absolute base of the built-in paths, used until initialize() installs discovered ones.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/lulzactiveq/";
		
		private final static String INC_CPU_LOAD_KEY = "inc_cpu_load";
		private final static String PUMP_UP_STEP_KEY = "pump_up_step";
		private final static String PUMP_DOWN_STEP_KEY = "pump_down_step";
		private final static String SCREEN_OFF_MIN_STEP_KEY = "screen_off_min_step";
		private final static String UP_SAMPLE_TIME_KEY = "up_sample_time";
		private final static String DOWN_SAMPLE_TIME_KEY = "down_sample_time";
		
		private final static String INC_CPU_LOAD_FILENAME = ROOT_DIRECTORY + "inc_cpu_load";
		private final static String PUMP_UP_STEP_FILENAME = ROOT_DIRECTORY + "pump_up_step";
		private final static String PUMP_DOWN_STEP_FILENAME = ROOT_DIRECTORY + "pump_down_step";
		private final static String SCREEN_OFF_MIN_STEP_FILENAME = ROOT_DIRECTORY + "screen_off_min_step";
		private final static String UP_SAMPLE_TIME_FILENAME = ROOT_DIRECTORY + "up_sample_time";
		private final static String DOWN_SAMPLE_TIME_FILENAME = ROOT_DIRECTORY + "down_sample_time";
		
		private final static int INC_CPU_LOAD_TITLE = R.string.lulzactiveq_inc_cpu_load_title;
		private final static int PUMP_UP_STEP_TITLE = R.string.lulzactiveq_pump_up_step_title;
		private final static int PUMP_DOWN_STEP_TITLE = R.string.lulzactiveq_pump_down_step_title;
		private final static int SCREEN_OFF_MIN_STEP_TITLE = R.string.lulzactiveq_screen_off_min_step_title;
		private final static int UP_SAMPLE_TIME_TITLE = R.string.lulzactiveq_up_sample_time_title;
		private final static int DOWN_SAMPLE_TIME_TITLE = R.string.lulzactiveq_down_sample_time_title;
		private final static int INC_CPU_LOAD_TITLE_ENGLISH = R.string.lulzactiveq_inc_cpu_load_title_english;
		private final static int PUMP_UP_STEP_TITLE_ENGLISH = R.string.lulzactiveq_pump_up_step_title_english;
		private final static int PUMP_DOWN_STEP_TITLE_ENGLISH = R.string.lulzactiveq_pump_down_step_title_english;
		private final static int SCREEN_OFF_MIN_STEP_TITLE_ENGLISH = R.string.lulzactiveq_screen_off_min_step_title_english;
		private final static int UP_SAMPLE_TIME_TITLE_ENGLISH = R.string.lulzactiveq_up_sample_time_title_english;
		private final static int DOWN_SAMPLE_TIME_TITLE_ENGLISH = R.string.lulzactiveq_down_sample_time_title_english;
		private final static int INC_CPU_LOAD_DESCRIPTION = R.string.lulzactiveq_inc_cpu_load_info;
		private final static int PUMP_UP_STEP_DESCRIPTION = R.string.lulzactiveq_pump_up_step_info;
		private final static int PUMP_DOWN_STEP_DESCRIPTION = R.string.lulzactiveq_pump_down_step_info;
		private final static int SCREEN_OFF_MIN_STEP_DESCRIPTION = R.string.lulzactiveq_screen_off_min_step_info;
		private final static int UP_SAMPLE_TIME_DESCRIPTION = R.string.lulzactiveq_up_sample_time_info;
		private final static int DOWN_SAMPLE_TIME_DESCRIPTION = R.string.lulzactiveq_down_sample_time_info;
		private final static int INC_CPU_LOAD_DESCRIPTION_ENGLISH = R.string.lulzactiveq_inc_cpu_load_info_english;
		private final static int PUMP_UP_STEP_DESCRIPTION_ENGLISH = R.string.lulzactiveq_pump_up_step_info_english;
		private final static int PUMP_DOWN_STEP_DESCRIPTION_ENGLISH = R.string.lulzactiveq_pump_down_step_info_english;
		private final static int SCREEN_OFF_MIN_STEP_DESCRIPTION_ENGLISH = R.string.lulzactiveq_screen_off_min_step_info_english;
		private final static int UP_SAMPLE_TIME_DESCRIPTION_ENGLISH = R.string.lulzactiveq_up_sample_time_info_english;
		private final static int DOWN_SAMPLE_TIME_DESCRIPTION_ENGLISH = R.string.lulzactiveq_down_sample_time_info_english;
		
		/**
		 * All six arrays keep one shared order, as the by-index pairing needs.
		 */
		LulzActiveQ() {
			super("lulzactiveq",
						new String [] { INC_CPU_LOAD_KEY, PUMP_UP_STEP_KEY, PUMP_DOWN_STEP_KEY, SCREEN_OFF_MIN_STEP_KEY, UP_SAMPLE_TIME_KEY, DOWN_SAMPLE_TIME_KEY },
						new String [] { INC_CPU_LOAD_FILENAME, PUMP_UP_STEP_FILENAME, PUMP_DOWN_STEP_FILENAME, SCREEN_OFF_MIN_STEP_FILENAME, UP_SAMPLE_TIME_FILENAME, DOWN_SAMPLE_TIME_FILENAME },
						new int [] { INC_CPU_LOAD_TITLE, PUMP_UP_STEP_TITLE, PUMP_DOWN_STEP_TITLE, SCREEN_OFF_MIN_STEP_TITLE, UP_SAMPLE_TIME_TITLE, DOWN_SAMPLE_TIME_TITLE },
						new int [] { INC_CPU_LOAD_DESCRIPTION, PUMP_UP_STEP_DESCRIPTION, PUMP_DOWN_STEP_DESCRIPTION, SCREEN_OFF_MIN_STEP_DESCRIPTION, UP_SAMPLE_TIME_DESCRIPTION, DOWN_SAMPLE_TIME_DESCRIPTION },
						new int [] { INC_CPU_LOAD_TITLE_ENGLISH, PUMP_UP_STEP_TITLE_ENGLISH, PUMP_DOWN_STEP_TITLE_ENGLISH, SCREEN_OFF_MIN_STEP_TITLE_ENGLISH, UP_SAMPLE_TIME_TITLE_ENGLISH, DOWN_SAMPLE_TIME_TITLE_ENGLISH },
						new int [] { INC_CPU_LOAD_DESCRIPTION_ENGLISH, PUMP_UP_STEP_DESCRIPTION_ENGLISH, PUMP_DOWN_STEP_DESCRIPTION_ENGLISH, SCREEN_OFF_MIN_STEP_DESCRIPTION_ENGLISH, UP_SAMPLE_TIME_DESCRIPTION_ENGLISH, DOWN_SAMPLE_TIME_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Built-in parameters for "interactive": four keys.
	 */
	public class Interactive extends NativeSupportedGovernorParameters {
		/**
		 * Absolute base of the built-in paths, used until initialize() installs discovered ones.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/interactive/";
		
		private final static String GO_HI_SPEED_LOAD_KEY = "go_hispeed_load";
		private final static String HI_SPEED_FREQ_KEY = "hispeed_freq";
		private final static String MIN_SAMPLE_TIME_KEY = "min_sample_time";
		private final static String TIMER_RATE_KEY = "timer_rate";
		
		private final static String GO_HI_SPEED_LOAD_FILENAME = ROOT_DIRECTORY + "go_hispeed_load";
		private final static String HI_SPEED_FREQ_FILENAME = ROOT_DIRECTORY + "hispeed_freq";
		private final static String MIN_SAMPLE_TIME_FILENAME = ROOT_DIRECTORY + "min_sample_time";
		private final static String TIMER_RATE_FILENAME = ROOT_DIRECTORY + "timer_rate";
		
		private final static int GO_HI_SPEED_LOAD_TITLE = R.string.interactive_go_hispeed_load_title;
		private final static int HI_SPEED_FREQ_TITLE = R.string.interactive_hispeed_freq_title;
		private final static int MIN_SAMPLE_TIME_TITLE = R.string.interactive_min_sample_time_title;
		private final static int TIMER_RATE_TITLE = R.string.interactive_timer_rate_title;
		private final static int GO_HI_SPEED_LOAD_TITLE_ENGLISH = R.string.interactive_go_hispeed_load_title_english;
		private final static int HI_SPEED_FREQ_TITLE_ENGLISH = R.string.interactive_hispeed_freq_title_english;
		private final static int MIN_SAMPLE_TIME_TITLE_ENGLISH = R.string.interactive_min_sample_time_title_english;
		private final static int TIMER_RATE_TITLE_ENGLISH = R.string.interactive_timer_rate_title_english;
		private final static int GO_HI_SPEED_LOAD_DESCRIPTION = R.string.interactive_go_hispeed_load_info;
		private final static int HI_SPEED_FREQ_DESCRIPTION = R.string.interactive_hispeed_freq_info;
		private final static int MIN_SAMPLE_TIME_DESCRIPTION = R.string.interactive_min_sample_time_info;
		private final static int TIMER_RATE_DESCRIPTION = R.string.interactive_timer_rate_info;
		private final static int GO_HI_SPEED_LOAD_DESCRIPTION_ENGLISH = R.string.interactive_go_hispeed_load_info_english;
		private final static int HI_SPEED_FREQ_DESCRIPTION_ENGLISH = R.string.interactive_hispeed_freq_info_english;
		private final static int MIN_SAMPLE_TIME_DESCRIPTION_ENGLISH = R.string.interactive_min_sample_time_info_english;
		private final static int TIMER_RATE_DESCRIPTION_ENGLISH = R.string.interactive_timer_rate_info_english;
		
		/**
		 * The arrays put hispeed_freq before go_hispeed_load, unlike the declarations above. Only
		 * agreement across all six arrays matters, and this order is also the key order iKeys
		 * keeps.
		 */
		Interactive() {
			super("interactive",
					new String [] { HI_SPEED_FREQ_KEY, GO_HI_SPEED_LOAD_KEY, MIN_SAMPLE_TIME_KEY, TIMER_RATE_KEY },
					new String [] { HI_SPEED_FREQ_FILENAME, GO_HI_SPEED_LOAD_FILENAME, MIN_SAMPLE_TIME_FILENAME, TIMER_RATE_FILENAME },
					new int [] { HI_SPEED_FREQ_TITLE, GO_HI_SPEED_LOAD_TITLE, MIN_SAMPLE_TIME_TITLE, TIMER_RATE_TITLE },
					new int [] { HI_SPEED_FREQ_DESCRIPTION, GO_HI_SPEED_LOAD_DESCRIPTION, MIN_SAMPLE_TIME_DESCRIPTION, TIMER_RATE_DESCRIPTION },
					new int [] { HI_SPEED_FREQ_TITLE_ENGLISH, GO_HI_SPEED_LOAD_TITLE_ENGLISH, MIN_SAMPLE_TIME_TITLE_ENGLISH, TIMER_RATE_TITLE_ENGLISH },
					new int [] { HI_SPEED_FREQ_DESCRIPTION_ENGLISH, GO_HI_SPEED_LOAD_DESCRIPTION_ENGLISH, MIN_SAMPLE_TIME_DESCRIPTION_ENGLISH, TIMER_RATE_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Built-in parameters registered under the name "smartassV2", with nine keys.
	 */
	public class SmartAssV2 extends NativeSupportedGovernorParameters {
		/**
		 * This folder is smartass, while the name passed to super is smartassV2. The built-in
		 * paths point here until initialize() installs paths under the base folder Constants gives
		 * for "smartassV2".
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/smartass/";
		
		private final static String AWAKE_IDEAL_FREQ_KEY = "awake_ideal_freq";
		private final static String SLEEP_IDEAL_FREQ_KEY = "sleep_ideal_freq";
		private final static String SLEEP_WAKEUP_FREQ_KEY = "sleep_wakeup_freq";
		private final static String UP_RATE_US_KEY = "up_rate_us";
		private final static String DOWN_RATE_US_KEY = "down_rate_us";
		private final static String MAX_CPU_LOAD_KEY = "max_cpu_load";
		private final static String MIN_CPU_LOAD_KEY = "min_cpu_load";
		private final static String RAMP_UP_STEP_KEY = "ramp_up_step";
		private final static String RAMP_DOWN_STEP_KEY = "ramp_down_step";
		
		private final static String AWAKE_IDEAL_FREQ_FILENAME = ROOT_DIRECTORY + "awake_ideal_freq";
		private final static String SLEEP_IDEAL_FREQ_FILENAME = ROOT_DIRECTORY + "sleep_ideal_freq";
		private final static String SLEEP_WAKEUP_FREQ_FILENAME = ROOT_DIRECTORY + "sleep_wakeup_freq";
		private final static String UP_RATE_US_FILENAME = ROOT_DIRECTORY + "up_rate_us";
		private final static String DOWN_RATE_US_FILENAME = ROOT_DIRECTORY + "down_rate_us";
		private final static String MAX_CPU_LOAD_FILENAME = ROOT_DIRECTORY + "max_cpu_load";
		private final static String MIN_CPU_LOAD_FILENAME = ROOT_DIRECTORY + "min_cpu_load";
		private final static String RAMP_UP_STEP_FILENAME = ROOT_DIRECTORY + "ramp_up_step";
		private final static String RAMP_DOWN_STEP_FILENAME = ROOT_DIRECTORY + "ramp_down_step";
		
		private final static int AWAKE_IDEAL_FREQ_TITLE = R.string.smartassv2_awake_ideal_freq_title;
		private final static int SLEEP_IDEAL_FREQ_TITLE = R.string.smartassv2_sleep_ideal_freq_title;
		private final static int SLEEP_WAKEUP_FREQ_TITLE = R.string.smartassv2_sleep_wakeup_freq_title;
		private final static int UP_RATE_US_TITLE = R.string.smartassv2_up_rate_us_title;
		private final static int DOWN_RATE_US_TITLE = R.string.smartassv2_down_rate_us_title;
		private final static int MAX_CPU_LOAD_TITLE = R.string.smartassv2_max_cpu_load_title;
		private final static int MIN_CPU_LOAD_TITLE = R.string.smartassv2_min_cpu_load_title;
		private final static int RAMP_UP_STEP_TITLE = R.string.smartassv2_ramp_up_step_title;
		private final static int RAMP_DOWN_STEP_TITLE = R.string.smartassv2_ramp_down_step_title;
		private final static int AWAKE_IDEAL_FREQ_TITLE_ENGLISH = R.string.smartassv2_awake_ideal_freq_title_english;
		private final static int SLEEP_IDEAL_FREQ_TITLE_ENGLISH = R.string.smartassv2_sleep_ideal_freq_title_english;
		private final static int SLEEP_WAKEUP_FREQ_TITLE_ENGLISH = R.string.smartassv2_sleep_wakeup_freq_title_english;
		private final static int UP_RATE_US_TITLE_ENGLISH = R.string.smartassv2_up_rate_us_title_english;
		private final static int DOWN_RATE_US_TITLE_ENGLISH = R.string.smartassv2_down_rate_us_title_english;
		private final static int MAX_CPU_LOAD_TITLE_ENGLISH = R.string.smartassv2_max_cpu_load_title_english;
		private final static int MIN_CPU_LOAD_TITLE_ENGLISH = R.string.smartassv2_min_cpu_load_title_english;
		private final static int RAMP_UP_STEP_TITLE_ENGLISH = R.string.smartassv2_ramp_up_step_title_english;
		private final static int RAMP_DOWN_STEP_TITLE_ENGLISH = R.string.smartassv2_ramp_down_step_title_english;
		private final static int AWAKE_IDEAL_FREQ_DESCRIPTION = R.string.smartassv2_awake_ideal_freq_info;
		private final static int SLEEP_IDEAL_FREQ_DESCRIPTION = R.string.smartassv2_sleep_ideal_freq_info;
		private final static int SLEEP_WAKEUP_FREQ_DESCRIPTION = R.string.smartassv2_sleep_wakeup_freq_info;
		private final static int UP_RATE_US_DESCRIPTION = R.string.smartassv2_up_rate_us_info;
		private final static int DOWN_RATE_US_DESCRIPTION = R.string.smartassv2_down_rate_us_info;
		private final static int MAX_CPU_LOAD_DESCRIPTION = R.string.smartassv2_max_cpu_load_info;
		private final static int MIN_CPU_LOAD_DESCRIPTION = R.string.smartassv2_min_cpu_load_info;
		private final static int RAMP_UP_STEP_DESCRIPTION = R.string.smartassv2_ramp_up_step_info;
		private final static int RAMP_DOWN_STEP_DESCRIPTION = R.string.smartassv2_ramp_down_step_info;
		private final static int AWAKE_IDEAL_FREQ_DESCRIPTION_ENGLISH = R.string.smartassv2_awake_ideal_freq_info_english;
		private final static int SLEEP_IDEAL_FREQ_DESCRIPTION_ENGLISH = R.string.smartassv2_sleep_ideal_freq_info_english;
		private final static int SLEEP_WAKEUP_FREQ_DESCRIPTION_ENGLISH = R.string.smartassv2_sleep_wakeup_freq_info_english;
		private final static int UP_RATE_US_DESCRIPTION_ENGLISH = R.string.smartassv2_up_rate_us_info_english;
		private final static int DOWN_RATE_US_DESCRIPTION_ENGLISH = R.string.smartassv2_down_rate_us_info_english;
		private final static int MAX_CPU_LOAD_DESCRIPTION_ENGLISH = R.string.smartassv2_max_cpu_load_info_english;
		private final static int MIN_CPU_LOAD_DESCRIPTION_ENGLISH = R.string.smartassv2_min_cpu_load_info_english;
		private final static int RAMP_UP_STEP_DESCRIPTION_ENGLISH = R.string.smartassv2_ramp_up_step_info_english;
		private final static int RAMP_DOWN_STEP_DESCRIPTION_ENGLISH = R.string.smartassv2_ramp_down_step_info_english;
		
		/**
		 * All six arrays list the nine keys in the same order, from awake_ideal_freq to
		 * ramp_down_step.
		 */
		SmartAssV2() {
			super("smartassV2",
					new String [] { AWAKE_IDEAL_FREQ_KEY, SLEEP_IDEAL_FREQ_KEY, SLEEP_WAKEUP_FREQ_KEY, UP_RATE_US_KEY, DOWN_RATE_US_KEY, MAX_CPU_LOAD_KEY, MIN_CPU_LOAD_KEY, RAMP_UP_STEP_KEY, RAMP_DOWN_STEP_KEY },
					new String [] { AWAKE_IDEAL_FREQ_FILENAME, SLEEP_IDEAL_FREQ_FILENAME, SLEEP_WAKEUP_FREQ_FILENAME, UP_RATE_US_FILENAME, DOWN_RATE_US_FILENAME, MAX_CPU_LOAD_FILENAME, MIN_CPU_LOAD_FILENAME, RAMP_UP_STEP_FILENAME, RAMP_DOWN_STEP_FILENAME },
					new int [] { AWAKE_IDEAL_FREQ_TITLE, SLEEP_IDEAL_FREQ_TITLE, SLEEP_WAKEUP_FREQ_TITLE, UP_RATE_US_TITLE, DOWN_RATE_US_TITLE, MAX_CPU_LOAD_TITLE, MIN_CPU_LOAD_TITLE, RAMP_UP_STEP_TITLE, RAMP_DOWN_STEP_TITLE },
					new int [] { AWAKE_IDEAL_FREQ_DESCRIPTION, SLEEP_IDEAL_FREQ_DESCRIPTION, SLEEP_WAKEUP_FREQ_DESCRIPTION, UP_RATE_US_DESCRIPTION, DOWN_RATE_US_DESCRIPTION, MAX_CPU_LOAD_DESCRIPTION, MIN_CPU_LOAD_DESCRIPTION, RAMP_UP_STEP_DESCRIPTION, RAMP_DOWN_STEP_DESCRIPTION },
					new int [] { AWAKE_IDEAL_FREQ_TITLE_ENGLISH, SLEEP_IDEAL_FREQ_TITLE_ENGLISH, SLEEP_WAKEUP_FREQ_TITLE_ENGLISH, UP_RATE_US_TITLE_ENGLISH, DOWN_RATE_US_TITLE_ENGLISH, MAX_CPU_LOAD_TITLE_ENGLISH, MIN_CPU_LOAD_TITLE_ENGLISH, RAMP_UP_STEP_TITLE_ENGLISH, RAMP_DOWN_STEP_TITLE_ENGLISH },
					new int [] { AWAKE_IDEAL_FREQ_DESCRIPTION_ENGLISH, SLEEP_IDEAL_FREQ_DESCRIPTION_ENGLISH, SLEEP_WAKEUP_FREQ_DESCRIPTION_ENGLISH, UP_RATE_US_DESCRIPTION_ENGLISH, DOWN_RATE_US_DESCRIPTION_ENGLISH, MAX_CPU_LOAD_DESCRIPTION_ENGLISH, MIN_CPU_LOAD_DESCRIPTION_ENGLISH, RAMP_UP_STEP_DESCRIPTION_ENGLISH, RAMP_DOWN_STEP_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Built-in parameters for "pegasusq": seventeen keys, each also the file name under
	 * ROOT_DIRECTORY.
	 */
	public class PegasusQ extends NativeSupportedGovernorParameters {
		/**
		 * Absolute base of the built-in paths, used until initialize() installs discovered ones.
		 */
		private final static String ROOT_DIRECTORY = "/sys/devices/system/cpu/cpufreq/pegasusq/";
		
		private final static String UP_TRESHOLD_KEY = "up_threshold";
		private final static String UP_TRESHOLD_AT_MIN_FREQ_KEY = "up_threshold_at_min_freq";
		private final static String SAMPLING_RATE_KEY = "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_KEY = "sampling_down_factor";
		private final static String DOWN_DIFFERENTIAL_KEY = "down_differential";
		private final static String FREQ_STEP_KEY = "freq_step";
		private final static String FREQ_FOR_RESPONSIVENESS_KEY = "freq_for_responsiveness";
		private final static String CPU_UP_RATE_KEY = "cpu_up_rate";
		private final static String CPU_DOWN_RATE_KEY = "cpu_down_rate";
		private final static String HOTPLUG_FREQ_1_1_KEY = "hotplug_freq_1_1";
		private final static String HOTPLUG_FREQ_2_0_KEY = "hotplug_freq_2_0";
		private final static String HOTPLUG_RQ_1_1_KEY = "hotplug_rq_1_1";
		private final static String HOTPLUG_RQ_2_0_KEY = "hotplug_rq_2_0";
		private final static String IGNORE_NICE_LOAD_KEY = "ignore_nice_load";
		private final static String IO_IS_BUSY_KEY = "io_is_busy";
		private final static String MAX_CPU_LOCK_KEY = "max_cpu_lock";
		private final static String HOTPLUG_LOCK_KEY = "hotplug_lock";
		
		private final static String UP_TRESHOLD_FILENAME = ROOT_DIRECTORY + "up_threshold";
		private final static String UP_TRESHOLD_AT_MIN_FREQ_FILENAME = ROOT_DIRECTORY + "up_threshold_at_min_freq";
		private final static String SAMPLING_RATE_FILENAME = ROOT_DIRECTORY + "sampling_rate";
		private final static String SAMPLING_DOWN_FACTOR_FILENAME = ROOT_DIRECTORY + "sampling_down_factor";
		private final static String DOWN_DIFFERENTIAL_FILENAME = ROOT_DIRECTORY + "down_differential";
		private final static String FREQ_STEP_FILENAME = ROOT_DIRECTORY + "freq_step";
		private final static String FREQ_FOR_RESPONSIVENESS_FILENAME = ROOT_DIRECTORY + "freq_for_responsiveness";
		private final static String CPU_UP_RATE_FILENAME = ROOT_DIRECTORY + "cpu_up_rate";
		private final static String CPU_DOWN_RATE_FILENAME = ROOT_DIRECTORY + "cpu_down_rate";
		private final static String HOTPLUG_FREQ_1_1_FILENAME = ROOT_DIRECTORY + "hotplug_freq_1_1";
		private final static String HOTPLUG_FREQ_2_0_FILENAME = ROOT_DIRECTORY + "hotplug_freq_2_0";
		private final static String HOTPLUG_RQ_1_1_FILENAME = ROOT_DIRECTORY + "hotplug_rq_1_1";
		private final static String HOTPLUG_RQ_2_0_FILENAME = ROOT_DIRECTORY + "hotplug_rq_2_0";
		private final static String IGNORE_NICE_LOAD_FILENAME = ROOT_DIRECTORY + "ignore_nice_load";
		private final static String IO_IS_BUSY_FILENAME = ROOT_DIRECTORY + "io_is_busy";
		private final static String MAX_CPU_LOCK_FILENAME = ROOT_DIRECTORY + "max_cpu_lock";
		private final static String HOTPLUG_LOCK_FILENAME = ROOT_DIRECTORY + "hotplug_lock";
		
		private final static int UP_THRESHOLD_TITLE = R.string.pegasusq_up_threshold_title;
		private final static int UP_THRESHOLD_AT_MIN_FREQ_TITLE = R.string.pegasusq_up_threshold_at_min_freq_title;
		private final static int SAMPLING_RATE_TITLE = R.string.pegasusq_sampling_rate_title;
		private final static int SAMPLING_DOWN_FACTOR_TITLE = R.string.pegasusq_sampling_down_factor_title;
		private final static int DOWN_DIFFERENTIAL_TITLE = R.string.pegasusq_down_differential_title;
		private final static int FREQ_STEP_TITLE = R.string.pegasusq_freq_step_title;
		private final static int FREQ_FOR_RESPONSIVENESS_TITLE = R.string.pegasusq_freq_for_responsiveness_title;
		private final static int CPU_UP_RATE_TITLE = R.string.pegasusq_cpu_up_rate_title;
		private final static int CPU_DOWN_RATE_TITLE = R.string.pegasusq_cpu_down_rate_title;
		private final static int HOTPLUG_FREQ_1_1_TITLE = R.string.pegasusq_hotplug_freq_1_1_title;
		private final static int HOTPLUG_FREQ_2_0_TITLE = R.string.pegasusq_hotplug_freq_2_0_title;
		private final static int HOTPLUG_RQ_1_1_TITLE = R.string.pegasusq_hotplug_rq_1_1_title;
		private final static int HOTPLUG_RQ_2_0_TITLE = R.string.pegasusq_hotplug_rq_2_0_title;
		private final static int IGNORE_NICE_LOAD_TITLE = R.string.pegasusq_ignore_nice_load_title;
		private final static int IO_IS_BUSY_TITLE = R.string.pegasusq_io_is_busy_title;
		private final static int MAX_CPU_LOCK_TITLE = R.string.pegasusq_max_cpu_lock_title;
		private final static int HOTPLUG_LOCK_TITLE = R.string.pegasusq_hotplug_lock_title;
		private final static int UP_THRESHOLD_TITLE_ENGLISH = R.string.pegasusq_up_threshold_title_english;
		private final static int UP_THRESHOLD_AT_MIN_FREQ_TITLE_ENGLISH = R.string.pegasusq_up_threshold_at_min_freq_title_english;
		private final static int SAMPLING_RATE_TITLE_ENGLISH = R.string.pegasusq_sampling_rate_title_english;
		private final static int SAMPLING_DOWN_FACTOR_TITLE_ENGLISH = R.string.pegasusq_sampling_down_factor_title_english;
		private final static int DOWN_DIFFERENTIAL_TITLE_ENGLISH = R.string.pegasusq_down_differential_title_english;
		private final static int FREQ_STEP_TITLE_ENGLISH = R.string.pegasusq_freq_step_title_english;
		private final static int FREQ_FOR_RESPONSIVENESS_TITLE_ENGLISH = R.string.pegasusq_freq_for_responsiveness_title_english;
		private final static int CPU_UP_RATE_TITLE_ENGLISH = R.string.pegasusq_cpu_up_rate_title_english;
		private final static int CPU_DOWN_RATE_TITLE_ENGLISH = R.string.pegasusq_cpu_down_rate_title_english;
		private final static int HOTPLUG_FREQ_1_1_TITLE_ENGLISH = R.string.pegasusq_hotplug_freq_1_1_title_english;
		private final static int HOTPLUG_FREQ_2_0_TITLE_ENGLISH = R.string.pegasusq_hotplug_freq_2_0_title_english;
		private final static int HOTPLUG_RQ_1_1_TITLE_ENGLISH = R.string.pegasusq_hotplug_rq_1_1_title_english;
		private final static int HOTPLUG_RQ_2_0_TITLE_ENGLISH = R.string.pegasusq_hotplug_rq_2_0_title_english;
		private final static int IGNORE_NICE_LOAD_TITLE_ENGLISH = R.string.pegasusq_ignore_nice_load_title_english;
		private final static int IO_IS_BUSY_TITLE_ENGLISH = R.string.pegasusq_io_is_busy_title_english;
		private final static int MAX_CPU_LOCK_TITLE_ENGLISH = R.string.pegasusq_max_cpu_lock_title_english;
		private final static int HOTPLUG_LOCK_TITLE_ENGLISH = R.string.pegasusq_hotplug_lock_title_english;
		private final static int UP_THRESHOLD_DESCRIPTION = R.string.pegasusq_up_threshold_info;
		private final static int UP_THRESHOLD_AT_MIN_FREQ_DESCRIPTION = R.string.pegasusq_up_threshold_at_min_freq_info;
		private final static int SAMPLING_RATE_DESCRIPTION = R.string.pegasusq_sampling_rate_info;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION = R.string.pegasusq_sampling_down_factor_info;
		private final static int DOWN_DIFFERENTIAL_DESCRIPTION = R.string.pegasusq_down_differential_info;
		private final static int FREQ_STEP_DESCRIPTION = R.string.pegasusq_freq_step_info;
		private final static int FREQ_FOR_RESPONSIVENESS_DESCRIPTION = R.string.pegasusq_freq_for_responsiveness_info;
		private final static int CPU_UP_RATE_DESCRIPTION = R.string.pegasusq_cpu_up_rate_info;
		private final static int CPU_DOWN_RATE_DESCRIPTION = R.string.pegasusq_cpu_down_rate_info;
		private final static int HOTPLUG_FREQ_1_1_DESCRIPTION = R.string.pegasusq_hotplug_freq_1_1_info;
		private final static int HOTPLUG_FREQ_2_0_DESCRIPTION = R.string.pegasusq_hotplug_freq_2_0_info;
		private final static int HOTPLUG_RQ_1_1_DESCRIPTION = R.string.pegasusq_hotplug_rq_1_1_info;
		private final static int HOTPLUG_RQ_2_0_DESCRIPTION = R.string.pegasusq_hotplug_rq_2_0_info;
		private final static int IGNORE_NICE_LOAD_DESCRIPTION = R.string.pegasusq_ignore_nice_load_info;
		private final static int IO_IS_BUSY_DESCRIPTION = R.string.pegasusq_io_is_busy_info;
		private final static int MAX_CPU_LOCK_DESCRIPTION = R.string.pegasusq_max_cpu_lock_info;
		private final static int HOTPLUG_LOCK_DESCRIPTION = R.string.pegasusq_hotplug_lock_info;
		private final static int UP_THRESHOLD_DESCRIPTION_ENGLISH = R.string.pegasusq_up_threshold_info_english;
		private final static int UP_THRESHOLD_AT_MIN_FREQ_DESCRIPTION_ENGLISH = R.string.pegasusq_up_threshold_at_min_freq_info_english;
		private final static int SAMPLING_RATE_DESCRIPTION_ENGLISH = R.string.pegasusq_sampling_rate_info_english;
		private final static int SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH = R.string.pegasusq_sampling_down_factor_info_english;
		private final static int DOWN_DIFFERENTIAL_DESCRIPTION_ENGLISH = R.string.pegasusq_down_differential_info_english;
		private final static int FREQ_STEP_DESCRIPTION_ENGLISH = R.string.pegasusq_freq_step_info_english;
		private final static int FREQ_FOR_RESPONSIVENESS_DESCRIPTION_ENGLISH = R.string.pegasusq_freq_for_responsiveness_info_english;
		private final static int CPU_UP_RATE_DESCRIPTION_ENGLISH = R.string.pegasusq_cpu_up_rate_info_english;
		private final static int CPU_DOWN_RATE_DESCRIPTION_ENGLISH = R.string.pegasusq_cpu_down_rate_info_english;
		private final static int HOTPLUG_FREQ_1_1_DESCRIPTION_ENGLISH = R.string.pegasusq_hotplug_freq_1_1_info_english;
		private final static int HOTPLUG_FREQ_2_0_DESCRIPTION_ENGLISH = R.string.pegasusq_hotplug_freq_2_0_info_english;
		private final static int HOTPLUG_RQ_1_1_DESCRIPTION_ENGLISH = R.string.pegasusq_hotplug_rq_1_1_info_english;
		private final static int HOTPLUG_RQ_2_0_DESCRIPTION_ENGLISH = R.string.pegasusq_hotplug_rq_2_0_info_english;
		private final static int IGNORE_NICE_LOAD_DESCRIPTION_ENGLISH = R.string.pegasusq_ignore_nice_load_info_english;
		private final static int IO_IS_BUSY_DESCRIPTION_ENGLISH = R.string.pegasusq_io_is_busy_info_english;
		private final static int MAX_CPU_LOCK_DESCRIPTION_ENGLISH = R.string.pegasusq_max_cpu_lock_info_english;
		private final static int HOTPLUG_LOCK_DESCRIPTION_ENGLISH = R.string.pegasusq_hotplug_lock_info_english;
		
		/**
		 * Every one of the six arrays holds seventeen entries in the same order. Adding a key
		 * means adding it at the same position in all six.
		 */
		PegasusQ() {
			super("pegasusq",
					new String [] { UP_TRESHOLD_KEY, UP_TRESHOLD_AT_MIN_FREQ_KEY, SAMPLING_RATE_KEY, SAMPLING_DOWN_FACTOR_KEY,
														DOWN_DIFFERENTIAL_KEY, FREQ_STEP_KEY, FREQ_FOR_RESPONSIVENESS_KEY, CPU_UP_RATE_KEY, CPU_DOWN_RATE_KEY,
														HOTPLUG_FREQ_1_1_KEY, HOTPLUG_FREQ_2_0_KEY, HOTPLUG_RQ_1_1_KEY, HOTPLUG_RQ_2_0_KEY, IGNORE_NICE_LOAD_KEY,
														IO_IS_BUSY_KEY, MAX_CPU_LOCK_KEY, HOTPLUG_LOCK_KEY },
					new String [] {	UP_TRESHOLD_FILENAME, UP_TRESHOLD_AT_MIN_FREQ_FILENAME, SAMPLING_RATE_FILENAME, SAMPLING_DOWN_FACTOR_FILENAME,
														DOWN_DIFFERENTIAL_FILENAME, FREQ_STEP_FILENAME, FREQ_FOR_RESPONSIVENESS_FILENAME, CPU_UP_RATE_FILENAME, CPU_DOWN_RATE_FILENAME,
														HOTPLUG_FREQ_1_1_FILENAME, HOTPLUG_FREQ_2_0_FILENAME, HOTPLUG_RQ_1_1_FILENAME, HOTPLUG_RQ_2_0_FILENAME, IGNORE_NICE_LOAD_FILENAME,
														IO_IS_BUSY_FILENAME, MAX_CPU_LOCK_FILENAME, HOTPLUG_LOCK_FILENAME },
					new int [] {		UP_THRESHOLD_TITLE, UP_THRESHOLD_AT_MIN_FREQ_TITLE, SAMPLING_RATE_TITLE, SAMPLING_DOWN_FACTOR_TITLE,
														DOWN_DIFFERENTIAL_TITLE, FREQ_STEP_TITLE, FREQ_FOR_RESPONSIVENESS_TITLE, CPU_UP_RATE_TITLE, CPU_DOWN_RATE_TITLE,
														HOTPLUG_FREQ_1_1_TITLE, HOTPLUG_FREQ_2_0_TITLE, HOTPLUG_RQ_1_1_TITLE, HOTPLUG_RQ_2_0_TITLE, IGNORE_NICE_LOAD_TITLE,
														IO_IS_BUSY_TITLE, MAX_CPU_LOCK_TITLE, HOTPLUG_LOCK_TITLE },
					new int [] {	UP_THRESHOLD_DESCRIPTION, UP_THRESHOLD_AT_MIN_FREQ_DESCRIPTION, SAMPLING_RATE_DESCRIPTION, SAMPLING_DOWN_FACTOR_DESCRIPTION,
														DOWN_DIFFERENTIAL_DESCRIPTION, FREQ_STEP_DESCRIPTION, FREQ_FOR_RESPONSIVENESS_DESCRIPTION, CPU_UP_RATE_DESCRIPTION, CPU_DOWN_RATE_DESCRIPTION,
														HOTPLUG_FREQ_1_1_DESCRIPTION, HOTPLUG_FREQ_2_0_DESCRIPTION, HOTPLUG_RQ_1_1_DESCRIPTION, HOTPLUG_RQ_2_0_DESCRIPTION, IGNORE_NICE_LOAD_DESCRIPTION,
														IO_IS_BUSY_DESCRIPTION, MAX_CPU_LOCK_DESCRIPTION, HOTPLUG_LOCK_DESCRIPTION },
					new int [] {	UP_THRESHOLD_TITLE_ENGLISH, UP_THRESHOLD_AT_MIN_FREQ_TITLE_ENGLISH, SAMPLING_RATE_TITLE_ENGLISH, SAMPLING_DOWN_FACTOR_TITLE_ENGLISH,
														DOWN_DIFFERENTIAL_TITLE_ENGLISH, FREQ_STEP_TITLE_ENGLISH, FREQ_FOR_RESPONSIVENESS_TITLE_ENGLISH, CPU_UP_RATE_TITLE_ENGLISH, CPU_DOWN_RATE_TITLE_ENGLISH,
														HOTPLUG_FREQ_1_1_TITLE_ENGLISH, HOTPLUG_FREQ_2_0_TITLE_ENGLISH, HOTPLUG_RQ_1_1_TITLE_ENGLISH, HOTPLUG_RQ_2_0_TITLE_ENGLISH, IGNORE_NICE_LOAD_TITLE_ENGLISH,
														IO_IS_BUSY_TITLE_ENGLISH, MAX_CPU_LOCK_TITLE_ENGLISH, HOTPLUG_LOCK_TITLE_ENGLISH },
					new int [] {	UP_THRESHOLD_DESCRIPTION_ENGLISH, UP_THRESHOLD_AT_MIN_FREQ_DESCRIPTION_ENGLISH, SAMPLING_RATE_DESCRIPTION_ENGLISH, SAMPLING_DOWN_FACTOR_DESCRIPTION_ENGLISH,
														DOWN_DIFFERENTIAL_DESCRIPTION_ENGLISH, FREQ_STEP_DESCRIPTION_ENGLISH, FREQ_FOR_RESPONSIVENESS_DESCRIPTION_ENGLISH, CPU_UP_RATE_DESCRIPTION_ENGLISH, CPU_DOWN_RATE_DESCRIPTION_ENGLISH,
														HOTPLUG_FREQ_1_1_DESCRIPTION_ENGLISH, HOTPLUG_FREQ_2_0_DESCRIPTION_ENGLISH, HOTPLUG_RQ_1_1_DESCRIPTION_ENGLISH, HOTPLUG_RQ_2_0_DESCRIPTION_ENGLISH, IGNORE_NICE_LOAD_DESCRIPTION_ENGLISH,
														IO_IS_BUSY_DESCRIPTION_ENGLISH, MAX_CPU_LOCK_DESCRIPTION_ENGLISH, HOTPLUG_LOCK_DESCRIPTION_ENGLISH });
		}
	}
	
	/**
	 * Handles any governor without a built-in key list. It starts with an empty name and no keys,
	 * and takes its keys and paths from discovery once instantiate() names a governor.
	 */
	public class NotNativeSupportedGovernorParameters extends GovernorParameters {
		/**
		 * Passing null keys lets the base constructor skip the null filename array.
		 */
		NotNativeSupportedGovernorParameters() {
			super("", null, null);
		}
		
		/**
		 * Points this object at pGovernor, reusing the static cache when it holds an entry. Unlike
		 * initialize(), it always replaces iKeys and iFilenames, so the one shared object can be
		 * aimed at different governors in turn, and the previous target's state is gone. A cache
		 * miss triggers discovery, which briefly activates pGovernor.
		 */
		public void instantiate(String pGovernor) {
			iName = pGovernor;
			// A cached null counts as present, so a governor whose listing found nothing is not
			// listed again.
			if (!iGovernorParameters.containsKey(pGovernor))
				iGovernorParameters.put(pGovernor, getGovernorParameters(pGovernor));
			iKeys = iGovernorParameters.get(pGovernor);
			// Cleared so that paths of the previously instantiated governor do not remain.
			iFilenames.clear();
			if (iKeys != null) {
				// Paths take the form folder/key, built the same way as in initialize().
				String folder = Constants.getCpuGovernorBaseFolder(iShell, pGovernor);
				for(String key : iKeys)
					iFilenames.put(key, String.format("%s/%s", folder, key));
			}
		}
	}
	
	/**
	 * One parameter object per built-in governor, created while this CpuGovernor is constructed,
	 * all sharing its executor. Their built-in keys and paths are in effect until initialize() is
	 * called on each. Constructing them also clears the static initialized flag.
	 */
	public final OnDemand ondemand = new OnDemand();
	public final LulzActive lulzactive = new LulzActive();
	public final LulzActiveQ lulzactiveq = new LulzActiveQ();
	public final SmartAssV2 smartassv2 = new SmartAssV2();
	public final Conservative conservative = new Conservative();
	public final Interactive interactive = new Interactive();
	public final PegasusQ pegasusq = new PegasusQ();
	/**
	 * The single generic object. Each instantiate call retargets it for every caller that holds
	 * this CpuGovernor.
	 */
	public final NotNativeSupportedGovernorParameters other = new NotNativeSupportedGovernorParameters();
	
	/**
	 * The executor is passed up to the superclass. The iShell used by the methods here is
	 * inherited from it.
	 */
	public CpuGovernor(ShellProcess.ShellProcessExecutor pShell) {
		super(pShell);
	}
	
	/**
	 * Returns the governor file's standard output as produced, or null when Constants gives no
	 * path, cat fails, or there is no output. Unlike set(), error output is not checked here.
	 */
	public String get() {
		String governor = null;
		String filename = Constants.getCpuGovernorFileContainer(iShell);
		if (filename != null) {
			// The path comes from Constants on every call rather than being stored.
			if (execute(CAT_COMMAND + " " + filename)) {
				String output = getStandardOutput();
				if (output != null) governor = output;
			}
		}
		return governor;
	}
	
	public boolean set(String pGovernor) {
		boolean success = false;
		String filename = Constants.getCpuGovernorFileContainer(iShell);
		if (filename != null) {
			if  (execute(ECHO_COMMAND + " " + quoteShellArgument(pGovernor) + " > " + filename) && 
					(getErrorOutput() == null)) {
				// The result depends only on this first write. The per-core writes below are not
				// checked and do not change it.
				success = true;
				// With one core or fewer the loop is skipped and only the first file is written.
				int count =  CpuProcessors.get();
				if (count > 1) {
					for(int i=1; i<count; i++) {		// All cores turned on except first one that it is always turned on
						String online_filename = Constants.getCpuProcessorOnlineFileContainer(iShell, i);
						// A core whose online file has no path, or cannot be read, is left alone.
						if ((online_filename != null) && execute(CAT_COMMAND + " " + online_filename)) {
							String output = getStandardOutput();
							// Only output exactly "1" counts as online, and other cores are
							// skipped. replaceAll turns every '0' in the path into the core index,
							// so for core 2 a "cpu0" segment becomes "cpu2". Any other '0' in the
							// path would change too.
							if ((output != null) && output.equals("1"))
								execute(ECHO_COMMAND + " " + quoteShellArgument(pGovernor) + " > " + filename.replaceAll("0", String.valueOf(i)));
						}
					}
				}
			}
		}
		return success;
	}
	
	/**
	 * Hands the static list to ListUtilities.clone. Before initialize(pShell) has read governors,
	 * iGovernors is null and that null is what gets passed.
	 */
	public static List<String> getAll() {
		return ListUtilities.clone(iGovernors);
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so the shell sees one literal argument. For example, it's becomes 'it'\''s'.
	 * A null value becomes 'null' through String.valueOf.
	 */
	private static String quoteShellArgument(String pValue) {
		return "'" + String.valueOf(pValue).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Loads the available governor list into static state, at most once until the flag is cleared
	 * again. It returns true only when at least one name was read. The executor is passed in
	 * because this method is static and has no instance.
	 */
	public static boolean initialize(final ShellProcess.ShellProcessExecutor pShell) {
		if (!iInitialized) {
			// The list is only read when a governor file exists to switch with.
			if (Constants.getCpuGovernorFileContainer(pShell) != null) {
				String filename = Constants.getCpuAvailableGovernorsFileContainer(pShell);
				if ((filename != null) && pShell.execute(CAT_COMMAND + " " + filename)) {
					String output = pShell.getStandardOutput();
					if (output != null) {
						// A fresh list replaces any earlier one only when the read succeeds. A
						// failed rerun keeps the list from before.
						iGovernors = new ArrayList<String>();
						// Splits on single spaces. "ondemand interactive performance" gives three
						// names, while two spaces in a row would add an empty entry.
						for(String governor : output.split(" ")) iGovernors.add(governor);
					}
				}
			}
			// Set even when nothing could be read, so a failed attempt is not retried until a
			// NativeSupportedGovernorParameters constructor clears the flag.
			iInitialized = true;
		}
		// An empty list returns false the same way as a missing one.
		return ((iGovernors != null) && !iGovernors.isEmpty());
	}
}
