/*
 * Reads and changes the I/O scheduler through a file listing scheduler names separated by spaces,
 * with the active one wrapped in square brackets. get extracts the bracketed name, and set writes
 * the name to every scheduler file path reported. initialize caches the full list of names once,
 * in a static field that getAll copies out.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

public class InputOutputScheduler extends ShellConsoleCommandExecutor {
    private static final String CAT_COMMAND = "cat";
    private static final String ECHO_COMMAND = "echo";
    
    private static boolean iInitialized = false;
    private static List<String> iSchedulers = null;

	public InputOutputScheduler(ShellProcessExecutor shell) {
		super(shell);
	}

	/**
	 * For example, "noop [cfq] deadline" gives "cfq". Returns null if no token is bracketed or the
	 * read fails.
	 */
	public String get() {
  		String filename = Constants.getInputOutputSchedulerFileContainer(iShell);
  		if (filename != null && execute(String.format("%s %s", CAT_COMMAND, filename))) {
  			String s = getStandardOutput();
  			if (s != null) {
  				for (String s1 : s.split(" ")) {
  					if (s1.startsWith("[") && s1.endsWith("]")) return s1.substring(1, s1.length()-1);
  				}
  			}
  		}
  		return null;
	}

	/**
	 * Runs one echo per file as a single batch. Returns false when no paths are found.
	 */
	public boolean set(String scheduler) {
		List<String> filenames = Constants.getAllInputOutputSchedulerFileContainers(iShell);
		if (filenames != null && !filenames.isEmpty()) {
			List<String> commands = new ArrayList<String>();
			for (String filename : filenames) commands.add(String.format("%s \"%s\" > %s", ECHO_COMMAND, scheduler, filename));
			return (execute(commands) && getErrorOutput() == null);
		}
		return false;
	}
	
	public static List<String> getAll() { return ListUtilities.clone(iSchedulers); }
	
	/**
	 * Strips the brackets so the list holds plain names. It marks itself initialized even when the
	 * read fails, so there is no retry, and it returns whether a list was built.
	 */
	public static boolean initialize(ShellProcessExecutor shell) {
		if (!iInitialized) {
  			String filename = Constants.getInputOutputSchedulerFileContainer(shell);
  			if (filename != null && shell.execute(String.format("%s %s", CAT_COMMAND, filename))) {
  				String s = shell.getStandardOutput();
  				if (s != null) {
  					iSchedulers = new ArrayList<String>();
  					for (String s1 : s.split(" ")) {
  						if (s1.startsWith("[") && s1.endsWith("]")) iSchedulers.add(s1.substring(1, s1.length()-1));
  						else iSchedulers.add(s1);
  					}
  				}
  			}
  			iInitialized = true;
		}
		return (iSchedulers == null)?false:true;
	}

}
