/*
 * Lets the user browse device folders through a non-root shell and pick one, which is returned in
 * the result intent under SELECTED_PATH; the result is cancelled unless the save item is used.
 * onResume lists the current path, and list taps and the back key move between folders, with
 * iVisitedFolders kept as a history stack that the back key pops. All file system access goes
 * through InternalCommands, which runs ls and mkdir in the shell connected in onCreate and
 * released in onDestroy. It parses ls -l lines by their first character and by field counts
 * measured once per process. The filesystem root is held internally as an empty string and becomes
 * "/" only when it is checked, shown or returned.
 */
package com.briravex.cputweaks.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.briravex.cputweaks.ApplicationPreferences;
import com.briravex.cputweaks.Main;
import com.briravex.cputweaks.R;
import com.briravex.dialogs.EditTextDialog;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.ShellProcess.RootMode;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderSelectionActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra key for the folder browsing can't go above; no up entry is shown while it is
	 * the current folder.
	 */
	public static final String ROOT_FOLDER = "root";
	/**
	 * Intent extra key for the first folder shown; onCreate falls back to DEFAULT_ROOT_DIRECTORY
	 * when it is missing or empty, and to the root folder when it lies outside it.
	 */
	public static final String START_PATH = "start";
	
	private static final String DEFAULT_ROOT_DIRECTORY = "/mnt/sdcard";
	
	/**
	 * Keys of each row map, which iAdapterList binds to the name and icon views of
	 * R.layout.file_row.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	
	/**
	 * Result extra key; its value holds the chosen folder, with the filesystem root given as "/".
	 */
	public static final String SELECTED_PATH = "result";
	
	/**
	 * Per-process cache filled by getDefaultDownloadsFolder; once set, the folders are never
	 * probed again.
	 */
	private static String iDownloadsFolder = null;

	private TextView iFolderNameText;
	private ListView iListView;
	/**
	 * Rows behind iAdapterList, cleared and refilled in place so that the adapter keeps the same
	 * list.
	 */
	private ArrayList<HashMap<String, Object>> iFilesList;
	private SimpleAdapter iAdapterList;
	private FileNamesComparator iComparator;
	
	private ShellProcess iShellProcess;
	private ShellProcessExecutor iShellProcessExecutor;
	
	/**
	 * Never null after onCreate; it becomes "" when absent, and since every path starts with "",
	 * there is then no limit besides the filesystem root.
	 */
	private String iRootFolder;
	/**
	 * Current folder without a trailing slash, with "" standing for "/".
	 */
	private String iCurrentPath;
	/**
	 * Navigation history whose last entry is the current folder; the back key pops it and
	 * onItemClick pushes to it.
	 */
	private List<String> iVisitedFolders;
	    
    @Override
    protected void onCreate (Bundle saved_instance_state) {
		// The views looked up below come from R.layout.files_list, which is passed here before
		// super.onCreate.
		ApplicationPreferences.ThemePreferences.setTheme(this, R.layout.files_list);
		super.onCreate(saved_instance_state);
		// Uses the stored background colour, or the light default when the "theme" preference is
		// "0" and the dark default otherwise.
		findViewById(R.id.top_layout).setBackgroundColor(ApplicationPreferences.getPreferences(this).getInt("subtitles_background_color",
					(ApplicationPreferences.getPreferences(this).getString("theme", ApplicationPreferences.APPLICATION_THEME_DEFAULT).equals("0") ? ApplicationPreferences.SUBTITLES_BACKGROUND_LIGHT_COLOR_DEFAULT : ApplicationPreferences.SUBTITLES_BACKGROUND_DARK_COLOR_DEFAULT)));
		iFolderNameText = (TextView) findViewById(R.id.folder_name);
		iFolderNameText.setTextColor(ApplicationPreferences.getPreferences(this).getInt("subtitles_text_color", ApplicationPreferences.SUBTITLES_TEXT_COLOR_DEFAULT));
		(iListView = (ListView) findViewById(R.id.files_list)).setOnItemClickListener(this);
		iFilesList = new ArrayList<HashMap<String, Object>>();
        iAdapterList = new SimpleAdapter(this, iFilesList, R.layout.file_row, new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.name, R.id.icon });
        // The executor taken here is the one shared by every InternalCommands call this activity
        // makes.
        iShellProcess = new ShellProcess(this, RootMode.ROOT_NOT_NEEDED);
        iShellProcess.connect();
        iShellProcessExecutor = iShellProcess.getShellProcessExecutor();
        // The starting intent must carry extras, since getString is called on getExtras() without
        // a null check.
        iRootFolder = getIntent().getExtras().getString(ROOT_FOLDER);
        if (iRootFolder == null) iRootFolder = "";
        iCurrentPath = getIntent().getExtras().getString(START_PATH);
        // Example: with root "/storage" and no start path, "/mnt/sdcard" fails the prefix test
        // below and the start becomes "/storage"; a start of "/" becomes "".
        if ((iCurrentPath == null) || (iCurrentPath.equals(""))) iCurrentPath = DEFAULT_ROOT_DIRECTORY;
        if (!iCurrentPath.startsWith(iRootFolder)) iCurrentPath = iRootFolder;
        if (iCurrentPath.equals("/")) iCurrentPath = "";
        iVisitedFolders = new ArrayList<String>();
        // Seeds the history with the start folder, so a back press there (size 1) falls through to
        // the default key handling.
        iVisitedFolders.add(iCurrentPath);
        iComparator = new FileNamesComparator();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stays the result unless the save item replaces it.
        setResult(RESULT_CANCELED);
        LogUtilities.show(this, "Class created");
        setAdsVisibility();
	}
    
    @Override
    protected void onDestroy () {
    	iShellProcess.disconnect();
        super.onDestroy();
        destroyAds();
        LogUtilities.show(this, "Class destroyed");
    }
    
    @Override
    protected void onResume () {
    	super.onResume();
    	// Runs on every return to the foreground, so it also gives the first listing after
    	// onCreate.
    	showDirectoryContents(iCurrentPath);
    }
    
    @Override
    protected void onPause () {
    	super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.folder_selection_activity, menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.save:
    			LogUtilities.show(this, "Folder save button clicked");
    			// Maps the internal "" back to "/" so that callers never receive an empty path.
    			setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH, iCurrentPath.equals("") ? "/" : iCurrentPath));
    	    	finish();
    			break;
    		case R.id.mkdir:
    			createFolder();
    			break;
    	}
    	return true;
    }
    
    private void createFolder () {
    	EditTextDialog dialog = new EditTextDialog(this, "", false);
		dialog.setTitle(R.string.mkdir_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				// The new path joins the current folder and the typed name, e.g. "" and "tmp" give
				// "/tmp"; the listing is reloaded only when creation succeeded.
				boolean directory_created = InternalCommands.createFolder(iShellProcessExecutor, String.format("%s/%s", iCurrentPath, ((EditTextDialog) dialog).getText()));
				Toast.makeText(getBaseContext(), (directory_created ? R.string.mkdir_creation_ok : R.string.mkdir_creation_error), Toast.LENGTH_LONG).show();
				if (directory_created) showDirectoryContents(iCurrentPath);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
    }

	/**
	 * Builds one row map holding the display name under ITEM_KEY and the drawable resource under
	 * ITEM_IMAGE.
	 */
	private HashMap<String, Object> createListViewItem (String name, int image) {
		HashMap<String, Object> item = new HashMap<String, Object> ();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, image);
		return item;
	}
    
	/**
	 * Commits pathname as the current folder and rebuilds the rows: an optional up entry first,
	 * then the child names sorted in place in the caller's list by iComparator; the label shows a
	 * trailing slash, so root appears as "/".
	 */
	private void showDirectoryContents (String pathname, List<String> childs) {
    	this.iCurrentPath = pathname;
    	this.iFolderNameText.setText(this.iCurrentPath + "/");
		iFilesList.clear();
		// The up entry always sits at position 0, which onItemClick relies on. The root folder
		// given by the caller has none, so browsing stays under it.
		if ((!iCurrentPath.equals("")) && (!iCurrentPath.equals(iRootFolder))) iFilesList.add(createListViewItem(getResources().getString(R.string.folder_up), R.drawable.folder_up));
		if (childs != null) {
			Collections.sort(childs, iComparator);
			for (int i=0;i<childs.size();i++) iFilesList.add(createListViewItem(childs.get(i), R.drawable.folder));
		}
		iAdapterList.notifyDataSetChanged();
		iListView.setAdapter(iAdapterList);
	}
	
	/**
	 * When the child list is null (listing failed or produced error output), the current path and
	 * rows stay as they were; only the toast is suppressed when warnings are inhibited.
	 */
	private void showDirectoryContents (String pathname, boolean inhibite_warnings) {
    	List<String> childs = InternalCommands.getChildFolders(iShellProcessExecutor, pathname);
        if (childs == null) {
        	LogUtilities.show(this, "Folder can't be read or is empty: " + pathname);
        	if (!inhibite_warnings) Toast.makeText(this, R.string.cannot_read_folder_or_is_empty, Toast.LENGTH_LONG).show();
        } else {
        	showDirectoryContents(pathname, childs);
        }
	}
    
    /**
     * Takes a path where either "" or "/" means root. A path that is not a folder raises the
     * "doesn't exist" toast and suppresses the later read-error toast, yet listing is still
     * attempted; the path is passed on in the "" form.
     */
    private void showDirectoryContents (String pathname) {
    	boolean inhibite_warnings = false;
    	if (pathname.equals("")) pathname = "/";
    	LogUtilities.show(this, String.format("Showing contents for folder '%s'", pathname));
    	if (InternalCommands.getFileType(iShellProcessExecutor, pathname) != InternalCommands.FILE_IS_A_FOLDER) {
    		LogUtilities.show(this, "Folder Doesn't exists: " + pathname);
    		Toast.makeText(this, R.string.folder_do_not_exists, Toast.LENGTH_LONG).show();
    		inhibite_warnings = true;
    	}
    	showDirectoryContents((pathname.equals("/") ? "" : pathname), inhibite_warnings);
    }
    
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
    	String pathname;
    	LogUtilities.show(this, String.format("List item clicked at position %d", position));
    	// Position 0 is the "up" entry only when not at root or the given root folder; there it
    	// has no up entry and position 0 is a real folder.
    	if ((!iCurrentPath.equals("")) && (!iCurrentPath.equals(iRootFolder)) && (position == 0)) {
    		pathname = InternalCommands.getParentFolder(iCurrentPath);
    		if ((iVisitedFolders.size() >= 2) && (iVisitedFolders.get(iVisitedFolders.size() - 1).equals(iCurrentPath)) && (iVisitedFolders.get(iVisitedFolders.size() - 2).equals(pathname))) {
    			iVisitedFolders.remove(iVisitedFolders.size() - 1);
    		} else {
    			iVisitedFolders.add(pathname);
    		}
    	} else {
    		// A child row's path joins the current folder and the row name, e.g. "" and "system"
    		// give "/system", and is pushed onto the history.
    		pathname = String.format("%s/%s", iCurrentPath, iFilesList.get(position).get(ITEM_KEY).toString());
    		iVisitedFolders.add(pathname);
    	}
    	showDirectoryContents(pathname);
	}
    
    @Override
    public boolean onKeyDown (int key_code, KeyEvent event) {
		boolean handled;
		// With two or more history entries, back drops the current folder and shows the new top;
		// with one entry the default handling runs and the result stays cancelled.
		if ((key_code == KeyEvent.KEYCODE_BACK) && (iVisitedFolders.size() >= 2)) {
			iVisitedFolders.remove(iVisitedFolders.size() - 1);
			LogUtilities.show(this, String.format("Handling back key click"));
			showDirectoryContents(iVisitedFolders.get(iVisitedFolders.size() - 1));
			handled = true;
		} else {
			handled = super.onKeyDown(key_code, event);
		}
        return handled;
    }
    
    /**
     * Returns the names of non-folder entries in pathname, or null when ls can't be set up or
     * reports errors.
     */
    public static List<String> getChildFiles (ShellProcessExecutor shell, String pathname) {
    	return InternalCommands.getChildFiles(shell, pathname);
    }
    
    /**
     * Opens a temporary shell, takes the first candidate that is a folder and caches it;
     * "/mnt/sdcard" is cached when none matches or the shell can't connect, so later calls return
     * at once without a shell.
     */
    public static String getDefaultDownloadsFolder (Context context) {
    	if (iDownloadsFolder == null) {
	    	ShellProcess shell = new ShellProcess(context, RootMode.ROOT_NOT_NEEDED);
	    	shell.connect();
	    	if (shell.isConnected()) {
	    		ShellProcessExecutor shell_process_executor = shell.getShellProcessExecutor();
	    		if (shell_process_executor != null) {
	    	    	for (String folder : new String [] { "/mnt/sdcard/Download", "/mnt/sdcard/download" }) {
	    	    		if (InternalCommands.getFileType(shell_process_executor, folder) == InternalCommands.FILE_IS_A_FOLDER) {
	    	    			iDownloadsFolder = folder;
	    	    			break;
	    	    		}
	    	    	}
	    		}
	    	}
	    	shell.disconnect();
    	}
    	if (iDownloadsFolder == null) iDownloadsFolder = "/mnt/sdcard";
    	return iDownloadsFolder;
    }
    
    /**
     * Orders names ignoring case and whatever StringUtilities.removeAccents strips.
     */
    private class FileNamesComparator implements Comparator<String> {
		@Override
		public int compare (String left, String right) {
			return StringUtilities.removeAccents(left).compareToIgnoreCase(StringUtilities.removeAccents(right));
		}
	}
    
    /**
     * Static helpers that run ls and mkdir in a given shell and parse their text output; the ls
     * layout settings are static and shared by all shells in the process.
     */
    private static class InternalCommands {
        
        /**
         * Results of getFileType; anything that is not a regular file, a folder or a resolvable
         * link stays FILE_DONT_EXISTS.
         */
        public static final int FILE_DONT_EXISTS = -1;
        public static final int FILE_IS_A_FILE = 1;
        public static final int FILE_IS_A_FOLDER = 2;
    	
        /**
         * Set only after a successful probe, so a failed probe is retried on the next call.
         */
        private static boolean iLsFieldsInitializated = false;
    	/**
    	 * Number of space-separated fields in an ls -l line for a file and for a folder, used as
    	 * split limits so that names containing spaces stay whole.
    	 */
    	private static int iLsFieldsForFile;
    	private static int iLsFieldsForFolder;
    	/**
    	 * True when ls -l -d "/" ends with the path as given, in which case listed names may carry
    	 * the folder prefix and are stripped of it.
    	 */
    	private static boolean iLsPrefixed;

        private static final String MKDIR_COMMAND = "mkdir \"%s\"";
        
	    /**
	     * -d reports the entry itself rather than its contents.
	     */
	    private static final String GET_FOLDER_DATA_COMMAND = "ls -l -d \"%s\"";
	    /**
	     * -a also lists the "." and ".." entries, which the parsers drop.
	     */
	    private static final String GET_FOLDER_CHILDS_DATA_COMMAND = "ls -l -a \"%s\"";
	    private static final String GET_FILE_DATA_COMMAND = "ls -l \"%s\"";
        private static final String LS_DATA_SEPARATORS_REGEXP = "[ \t]+";
        
        // Escapes the characters the shell still interprets inside double quotes
        private static String escapeForShell (String pathname) {
        	if (pathname == null) return null;
        	// Backslash is escaped first so that the backslashes added for the other characters
        	// are not doubled.
        	return pathname.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
        }
        
    	private static List<String> getShellStandardOutput (ShellProcessExecutor shell) {
    		String output = shell.getStandardOutput();
    		// Returns one entry per output line, or null when the shell produced no standard
    		// output.
    		return (output == null ? null : StringUtilities.getList(output.split("\n")));
    	}
        
    	// Detects how many fields "ls -l" prints and whether names are printed with their full path
    	private static boolean initializeShellParameters (ShellProcessExecutor shell) {
        	// Runs both probes in one execute call and needs exactly two output lines, the first
        	// for "/" and the second for /system/build.prop.
        	if (!iLsFieldsInitializated) {
        		List<String> commands = new ArrayList<String> ();
        		commands.add(String.format(GET_FOLDER_DATA_COMMAND, "/"));
        		commands.add(String.format(GET_FILE_DATA_COMMAND, "/system/build.prop"));
        		if (shell.execute(commands)) {
        			List<String> data = getShellStandardOutput(shell);
                	if (data != null) {
            			if (data.size() == 2) {
            				String [] fields = data.get(0).split(LS_DATA_SEPARATORS_REGEXP);
            				iLsFieldsForFolder = fields.length;
            				iLsPrefixed = true;
            	        	// When the root line doesn't end with "/", the count is raised by one
            	        	// and names are treated as unprefixed.
            	        	if (!fields[fields.length - 1].equals("/")) {
            	        		iLsFieldsForFolder++;
            	        		iLsPrefixed = false;
            	        	}
            				iLsFieldsForFile = data.get(1).split(LS_DATA_SEPARATORS_REGEXP).length;
            				iLsFieldsInitializated = true;
            				LogUtilities.show(InternalCommands.class, String.format("LS command modifiers: fields-for-folder=%d, fields-for-file=%d, prefixed=%s, data=%s", iLsFieldsForFolder, iLsFieldsForFile, String.valueOf(iLsPrefixed), data.get(0)));
            			} else {
            				LogUtilities.show(InternalCommands.class, "Error parsing data output: " + data.toString());
            			}
            	    } else {
        	    		LogUtilities.show(InternalCommands.class, "Error getting data output");
            	    }
            	} else {
    	    		LogUtilities.show(InternalCommands.class, "Error executing commands");
        	    }
        	}
        	return iLsFieldsInitializated;
        }
        
        public static String getParentFolder (String pathname) {
    		int index = pathname.lastIndexOf("/");
    		// Examples: "/mnt/sdcard" gives "/mnt"; "/mnt" (slash at index 0) and "" (no slash)
    		// both give "", the root.
    		return (index <= 0 ? "" : pathname.substring(0, index));
    	}
        
        // The target after " -> " at index in a link line; a relative target is taken from the
        // listed folder.
        private static String getLinkTarget (String line, int index, String pathname) {
        	// index + 4 skips the " -> " separator; e.g. target "media" listed in "/data" gives
        	// "/data/media".
        	String target = line.substring(index + 4);
        	return (target.startsWith("/") ? target : pathname + "/" + target);
        }
        
        public static List<String> getChildFolders (ShellProcessExecutor shell, String pathname) {
    		List<String> childs;
    		LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", pathname + "/"));
    		if (initializeShellParameters(shell)) {
    			// The trailing slash makes ls list the contents of a folder reached through a link
    			// rather than the link itself.
    			shell.execute(String.format(GET_FOLDER_CHILDS_DATA_COMMAND, escapeForShell(pathname + "/")));
    			childs = getShellStandardOutput(shell);
    			if (childs != null) {
    				// Walks backwards so that removing an entry doesn't shift the entries still to
    				// be visited.
    				for (int i=childs.size() - 1;i>=0;--i) {
    					String child = childs.get(i);
    					// A link line is kept only when its target is a folder, cut before " -> "
    					// so that the name is the last field.
    					if (child.startsWith("l")) {
    						int index = child.indexOf(" -> ");
    						if (index != -1) {
    							if (getFileType(shell, getLinkTarget(child, index, pathname)) == InternalCommands.FILE_IS_A_FOLDER) {
    								child = child.substring(0, index);
    							} else {
    								childs.remove(i);
    								continue;
    							}
    						}
    					}
        	    		// Only folder and link lines survive; the "total" line and every other
        	    		// entry type are dropped.
        	    		if (child.startsWith("d") || child.startsWith("l")) {
            				String [] data = child.split(InternalCommands.LS_DATA_SEPARATORS_REGEXP, InternalCommands.iLsFieldsForFolder);
            				String filename = data[InternalCommands.iLsFieldsForFolder - 1];
                        	if (InternalCommands.iLsPrefixed && (filename.startsWith(pathname + "/"))) filename = filename.substring(pathname.length() + 1);
                        	if (filename.equals(".") || filename.equals("..")) {
                        		childs.remove(i);
                        	} else {
                        		childs.set(i, filename);        		
                        	}
                		} else {
                			childs.remove(i);        		
                		}
                	}
            		LogUtilities.show(InternalCommands.class, String.format("Folder contents has %d child folders", childs.size()));
    			} else {
    				// No standard output counts as an empty folder when there is also no error
    				// output; with error output the result is null.
    				childs = (shell.getErrorOutput() == null ? new ArrayList<String> () : null);
    			}
    		} else {
        		LogUtilities.show(InternalCommands.class, "LS fields aren't initializated");
        		childs = null;
    		}
    		return childs;
    	}

    	/**
    	 * Mirrors getChildFolders but keeps regular files and links to non-folders, splitting with
    	 * the file field count.
    	 */
    	public static List<String> getChildFiles (ShellProcessExecutor shell, String pathname) {
    		List<String> childs = null;
    		LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", pathname + "/"));
    		if (initializeShellParameters(shell)) {
    			shell.execute(String.format(GET_FOLDER_CHILDS_DATA_COMMAND, escapeForShell(pathname + "/")));
    			childs = getShellStandardOutput(shell);
    			if (childs != null) {
    				for (int i=childs.size() - 1;i>=0;--i) {
    					String child = childs.get(i);
        	    		// Drops folders and the "total" summary line.
        	    		if (child.startsWith("d") || child.startsWith("total ")) {
            				childs.remove(i);        		
                		} else {
            				String filename;
            				if (child.startsWith("l")) {
        						int index = child.indexOf(" -> ");
        						// A link without " -> " or one pointing to a folder is dropped.
        						if ((index == -1) || (getFileType(shell, getLinkTarget(child, index, pathname)) == InternalCommands.FILE_IS_A_FOLDER)) {
        	        				childs.remove(i);
        	        				continue;
        						}
    							child = child.substring(0, index);
                				String [] data = child.split(InternalCommands.LS_DATA_SEPARATORS_REGEXP, InternalCommands.iLsFieldsForFile);
                				filename = data[InternalCommands.iLsFieldsForFile - 1];
            				} else {
                				String [] data = child.split(InternalCommands.LS_DATA_SEPARATORS_REGEXP, InternalCommands.iLsFieldsForFile);
                				filename = data[InternalCommands.iLsFieldsForFile - 1];
            				}
                        	if (InternalCommands.iLsPrefixed && (filename.startsWith(pathname + "/"))) filename = filename.substring(pathname.length() + 1);
                        	if (filename.equals(".") || filename.equals("..")) {
                        		childs.remove(i);
                        	} else {
                        		childs.set(i, filename);        		
                        	}
                		}
                	}
            		LogUtilities.show(InternalCommands.class, String.format("Folder contents has %d child files", childs.size()));
    			} else {
            		// Leaves null when ls wrote to error output, and gives an empty list when the
            		// folder simply has no output.
            		if (shell.getErrorOutput() == null) childs = new ArrayList<String> ();
    			}
    		} else {
        		LogUtilities.show(InternalCommands.class, "LS fields aren't initializated");
    		}
    		return childs;
    	}

    	/**
    	 * Classifies pathname from the first character of its ls -l -d line: "-" is a file and "d"
    	 * a folder.
    	 */
    	public static int getFileType (ShellProcessExecutor shell, String pathname) {
    		int type = FILE_DONT_EXISTS;
    		LogUtilities.show(InternalCommands.class, String.format("Trying to test if '%s' exists", pathname));
    		if (initializeShellParameters(shell)) {
	    		shell.execute(String.format(GET_FOLDER_DATA_COMMAND, escapeForShell(pathname)));
    			List<String> data = getShellStandardOutput(shell);
            	if (data != null) {
        			if (data.size() == 1) {
        				String file_data = data.get(0);
            			if (file_data.startsWith("-")) {
            				type = FILE_IS_A_FILE;
            			} else if (file_data.startsWith("d")) {
            				type = FILE_IS_A_FOLDER;
                		} else if (file_data.startsWith("l")) {
    						int index = file_data.indexOf(" -> ");
    						if (index != -1) {
    							// A link is resolved by calling this method again on the target
    							// exactly as ls printed it, returning directly and skipping the
    							// final log.
    							type = getFileType(shell, file_data.substring(index + 4));
    							return type;
    						}
                		}
        			} else {
        				LogUtilities.show(InternalCommands.class, "Unparseable data output: " + data.toString());
        			}
        	    } else {
    	    		LogUtilities.show(InternalCommands.class, "Error getting data output");
        	    }
    		} else {
        		LogUtilities.show(InternalCommands.class, "LS fields aren't initializated");
    		}
    		LogUtilities.show(InternalCommands.class, "File type is: " + type);
    		return type;
    	}

    	public static boolean createFolder (ShellProcessExecutor shell, String pathname) {
    		boolean created = true;
		    // Creation counts as successful only when the command ran and wrote nothing to error
		    // output.
		    if (shell.execute(String.format(MKDIR_COMMAND, escapeForShell(pathname)))) {
		    	created = (shell.getErrorOutput() == null);
        	} else {
        		created = false;
        	}
    		return created;
    	}
    }

	/**
	 * Any exception while destroying the ad view is ignored, so teardown continues without it.
	 */
	private void destroyAds () {
    	try {
	        ((AdView) findViewById(R.id.ads)).destroy();
    	} catch (Exception e) {}
	}
	
    private void setAdsVisibility () {
    	AdView view = (AdView) findViewById(R.id.ads);
    	// The ad view is hidden for paying users, but a request is still built, with the emulator
    	// registered as a test device.
    	view.setVisibility(Main.getInstance().hasPayedFor() ? View.GONE : View.VISIBLE);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		view.loadAd(ad_request_builder.build());
	}
}
